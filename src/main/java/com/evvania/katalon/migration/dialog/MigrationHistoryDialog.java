/*
 * Lets the user pick one past migration attempt to revert to. Each attempt becomes a radio button
 * labelled with its start time, or with its id when no start time exists; the first button is
 * preselected, and the current choice is held in selectedAttempt. The revert button passes that
 * choice to the handler set through setRevertHandler and closes the dialog, and getSelectedAttempt
 * exposes the same choice afterwards.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.migration.model.MigrationAttempt;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class MigrationHistoryDialog extends Dialog {

	private final List<MigrationAttempt> attempts;
	private MigrationAttempt selectedAttempt;
	private Consumer<MigrationAttempt> revertHandler;

	public MigrationHistoryDialog(Shell parentShell, List<MigrationAttempt> attempts) {
		super(parentShell);
		this.attempts = attempts;
	}

	public void setRevertHandler(Consumer<MigrationAttempt> revertHandler) {
		this.revertHandler = revertHandler;
	}

	public MigrationAttempt getSelectedAttempt() {
		return selectedAttempt;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Revert to original version");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		ComponentUtil.setMargin(container, 10, 10);

		ComponentBuilder.label(container).text("Select the version you wish to revert back").center().fill().build();

		Group attemptGroup = ComponentBuilder.group(container, SWT.NONE).gridLayout(1, false).fill().build();
		
		// One formatter serves every button, and it renders start times in the JVM default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Button[] radioButtons = new Button[attempts.size()];
		for (int i = 0; i < attempts.size(); i++) {
			// The loop index is copied because the lambda can only capture effectively final
			// locals.
			final int idx = i;
			MigrationAttempt attempt = attempts.get(i);
			radioButtons[i] = ComponentBuilder.button(attemptGroup, SWT.RADIO)
					.text(attempt.getStartTime() != null ? sdf.format(attempt.getStartTime()) : attempt.getAttemptId())
					.data(attempt).fill().onSelection(e -> {
						// SWT sends a selection event to a radio button both when it is checked
						// and when it is unchecked, so only the newly checked button updates the
						// choice.
						if (radioButtons[idx].getSelection()) {
							selectedAttempt = attempt;
						}
					}).build();
		}
		if (radioButtons.length > 0) {
			radioButtons[0].setSelection(true);
			// Setting the selection in code fires no selection event, so the choice is assigned
			// directly; with no attempts it stays null.
			selectedAttempt = (MigrationAttempt) radioButtons[0].getData();
		}

		ComponentBuilder.label(container, SWT.WRAP)
				.text("\u26A0\uFE0F Note: The reverted version may be incompatible with the current Studio version.")
				.center().fill().build();

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button revertButton = createButton(parent, IDialogConstants.OK_ID, "Revert anyway", true);
		revertButton.addListener(SWT.Selection, e -> {
			// With no handler or no selection, the dialog just closes.
			if (revertHandler != null && selectedAttempt != null) {
				revertHandler.accept(selectedAttempt);
			}
			close();
		});

		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		cancelButton.addListener(SWT.Selection, e -> close());
	}
}
