/*
 * Injects the active shell and runs the shared migration flow from "8" to "11".
 */
package com.evvania.katalon.migration.handler;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class Migrate8toLatestHandler extends MigrateHandler {

    @Execute
    public void execute(Shell shell) {
        super.execute(shell, "8", "11");
    }
}
