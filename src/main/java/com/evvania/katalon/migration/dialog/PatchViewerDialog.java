/*
 * Hosts the change viewer in a resizable dialog that opens at 1200 by 900 pixels and has only an
 * OK button. The attempt passed at construction is loaded into the viewer when the dialog area is
 * built.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.migration.model.MigrationAttempt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PatchViewerDialog extends Dialog {

	private PatchViewer patchViewer;
	private MigrationAttempt migrationAttempt;

	public PatchViewerDialog(Shell parentShell, MigrationAttempt migrationAttempt) {
		super(parentShell);
		// Adds resizing to the default dialog style so the compare pane can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.migrationAttempt = migrationAttempt;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Change log");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		patchViewer = new PatchViewer(container, SWT.NONE);
		patchViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		patchViewer.setMigrationAttempt(migrationAttempt);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1200, 900);
	}
	
	/**
	 * Queues the dialog on the default display's UI thread, so this can be called from any thread
	 * and returns before the dialog opens; the dialog's blocking open then runs inside the queued
	 * task.
	 */
	public static void openStandalonePatchViewer(Shell shell, MigrationAttempt migrationAttempt) {
		Display.getDefault().asyncExec(() -> {
			PatchViewerDialog dialog = new PatchViewerDialog(shell, migrationAttempt);
			dialog.open();
		});
	}
}
