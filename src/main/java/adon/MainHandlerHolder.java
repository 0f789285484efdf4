/*
 * Static, so the handler is shared across the process and is null until something sets it.
 */
package adon;

import android.os.Handler;

/**
 * Holds a handler of the thread that created the AdManager.
 */
final class MainHandlerHolder {
	static Handler handler;
}
