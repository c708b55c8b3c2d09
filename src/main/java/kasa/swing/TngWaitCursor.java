/*
 * Counts nested wait requests in the static depth. Only the step from 0 to 1 sets the wait cursor
 * on every showing window, and only the step back to 0 clears it.
 */
package kasa.swing;

import java.awt.Cursor;
import java.awt.Window;

/**Kurzor cakania na vsetkych oknach. Volania setOn/setOff sa mozu vnarat: kurzor sa vrati az po
 * poslednom setOff.
 */
public final class TngWaitCursor {
	private static int depth;

	private TngWaitCursor() {
	}

	public static synchronized void setOn() {
		// Post-increment compares the old value, so only the outermost setOn changes the cursor.
		if(depth++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static synchronized void setOff() {
		// An unmatched setOff does nothing, so the count never goes below zero.
		if(depth > 0 && --depth == 0)
			setCursor(null);
	}

	/**
	 * A null cursor restores each window's inherited default. A window opened while depth is above
	 * zero does not get the wait cursor.
	 */
	private static void setCursor(Cursor cursor) {
		for(Window w : Window.getWindows())
			if(w.isShowing())
				w.setCursor(cursor);
	}
}
