/*
 * Serializable wrapper, so the whole unsent list is written and read as one object; the list is
 * kept as given, not copied.
 */
package adon;

import java.io.Serializable;
import java.util.List;

/**
 * The click records not yet reported, as sealed into the storage file.
 */
final class ClickBatch implements Serializable {
	private static final long serialVersionUID = 1L;
	List<ClickRecord> records;

	ClickBatch(List<ClickRecord> aRecords) {
		records = aRecords;
	}
}
