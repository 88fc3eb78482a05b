/*
 * Tells the user the migration finished and how to undo it, with a single Acknowledge button that
 * closes the dialog.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PostCompleteDialog extends Dialog {

	public PostCompleteDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Migration completed");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		ComponentUtil.setMargin(container, 10, 10);
		
		// MarkdownLabel renders each double-asterisk span bold and drops the markers, so the shown
		// text has no asterisks; the markers must come in pairs or the rest of the text shows
		// literally.
		MarkdownLabel mainLabel = new MarkdownLabel(container, SWT.WRAP);
		mainLabel.setText("The migration process has finished. Please review and test your project in Studio 11.x to confirm everything works as expected.\n"
				+ "If you need to undo the migration:\n" + 
				"\n" + 
				"\u2022 Click **Revert** on **Migrate Assistant**\n" + 
				"\u2022 Go to **Tools \u2192 Auto-migrate scripts \u2192 Revert**\n" + 
				"\n" + 
				"This will restore your project to its selected previous version.");

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Acknowledge uses the OK id, so the dialog returns OK when it is pressed.
		createButton(parent, IDialogConstants.OK_ID, "Acknowledge", true);
	}

}
