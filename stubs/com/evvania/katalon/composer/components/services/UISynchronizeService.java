// Stand-in for the Studio host: runs work on the SWT UI thread.
package com.evvania.katalon.composer.components.services;

import org.eclipse.swt.widgets.Display;

public class UISynchronizeService {

	/** Runs the runnable later on the UI thread; callable from any thread. */
	public static void asyncExec(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}
}
