/*
 * Asks, after a migration has stopped partway, whether to keep what was applied or to revert the
 * project. Each button runs its handler if one was set and then closes the dialog; closing the
 * window any other way runs neither handler.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PostCancelMigrationDialog extends Dialog {

	/**
	 * Both handlers are optional and can be set at any time before a button is pressed.
	 */
	private Runnable revertHandler;
	private Runnable keepChangesHandler;
	
	public PostCancelMigrationDialog(Shell parentShell) {
		super(parentShell);
	}

	public void setRevertHandler(Runnable handler) {
		this.revertHandler = handler;
	}

	public void setKeepChangesHandler(Runnable handler) {
		this.keepChangesHandler = handler;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Stop Migration");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		ComponentUtil.setMargin(container, 10, 10);
		
		// The message is a single wrapping label, and its bullets are plain characters rather than
		// a list widget.
		ComponentBuilder.label(container, SWT.WRAP).text(
				"Migration hasn\u2019t finished yet. Some changes may have already been applied.\n" + 
                "\n" + 
                "Do you want to cancel the migration?\n" + 
                "\u2022 You can choose to keep the current changes\n" + 
				"\u2022 Revert the project back to its original version\n")
				.fill()
				.build();

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button revertButton = createButton(parent, IDialogConstants.OK_ID, "Revert", false);
		revertButton.addListener(SWT.Selection, e -> {
			if (revertHandler != null) revertHandler.run();
			close();
		});

		// Keep changes is the default button, so pressing Enter keeps the changes instead of
		// reverting.
		Button keepButton = createButton(parent, IDialogConstants.CANCEL_ID, "Keep changes", true);
		keepButton.addListener(SWT.Selection, e -> {
			if (keepChangesHandler != null) keepChangesHandler.run();
			close();
		});
	}
}
