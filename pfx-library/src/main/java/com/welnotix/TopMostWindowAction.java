/*
 * Wraps an always-on-top change for a window so that it can run through
 * AccessController.doPrivileged.
 */
package com.welnotix;

import java.awt.Window;
import java.security.PrivilegedAction;

public class TopMostWindowAction implements PrivilegedAction {

	private Window window = null;
	private boolean mode = false;

	public TopMostWindowAction(Window window, boolean mode) {
		this.window = window;
		this.mode = mode;
	}

	public Object run() {

		boolean ret = false;

		// Returns false instead of throwing if the change fails.
		try {
			window.setAlwaysOnTop(mode);
			ret = true;
		} catch (Exception e) {

		}

		return ret;
	}

}
