/*
 * Reports that a migration stopped on an error, shows the reason given at construction, and offers
 * a choice between reverting and keeping the changes. Each button runs its handler if one was set
 * and then closes; closing the window any other way runs neither handler.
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

public class PostFailMigrationDialog extends Dialog {

	private Runnable revertHandler;
	private Runnable keepChangesHandler;
	/**
	 * Shown verbatim under its heading; a null reason prints as the word null through
	 * String.format.
	 */
	private String failReason;
	
	public PostFailMigrationDialog(Shell parentShell, String failReason) {
		super(parentShell);
		this.failReason = failReason;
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
		newShell.setText("Migration Incomplete");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		ComponentUtil.setMargin(container, 10, 10);
		
		// The reason is passed as a format argument rather than as part of the pattern, so a % in
		// it prints as is; a reason of "timeout" shows as "Fail reason:" followed by "timeout" on
		// its own line.
		ComponentBuilder.label(container, SWT.WRAP).text(String.format("\u26A0\uFE0F Your project could not be fully migrated to Studio 10.x due to unexpected issues.\n" + 
                "Fail reason:\n" + 
				"%s\n" +
                "\n" + 
                "You can choose to keep the current changes\n" + 
				"Or revert the project back to its original version\n", failReason))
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

		// Keep changes is the default button, so Enter keeps the applied changes.
		Button keepButton = createButton(parent, IDialogConstants.CANCEL_ID, "Keep changes", true);
		keepButton.addListener(SWT.Selection, e -> {
			if (keepChangesHandler != null) keepChangesHandler.run();
			close();
		});
	}
}
