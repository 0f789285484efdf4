/*
 * Holds the browser activity so that a tap on close finishes it; nothing else is cleaned up here.
 */
package adon;

import android.app.Activity;
import android.view.View;

/**
 * The in-app browser's close button: it finishes the activity.
 */
public final class CloseClickListener implements View.OnClickListener {
	private final Activity activity;

	public CloseClickListener(Activity aActivity) {
		activity = aActivity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
