/*
 * Lets the user pick an attempt from the project's migration history and revert it under a modal
 * progress dialog. The outcome is judged by the attempt's status once the revert returns: REVERTED
 * shows a confirmation, while any other status or an exception shows an error.
 */
package com.evvania.katalon.migration.handler;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.controller.MigrationController;
import com.evvania.katalon.migration.dialog.MigrationHistoryDialog;
import com.evvania.katalon.migration.model.MigrationAttempt;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * RevertHandler is responsible for handling the revert action in the Katalon
 * Migration processing. It provides the logic to determine if the revert action
 * can be executed and performs the revert operation on the selected migration
 * attempt.
 */
public class RevertHandler {

    /**
     * Enabled only with an open project that has at least one revertable attempt.
     */
    @CanExecute
    public boolean canExecute() {
        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        if (currentProject != null && MigrationAttempt.hasAtLeastOneRevertableAttempt(currentProject)) {
            return true;
        } else {
            return false;
        }
    }

    @Execute
    public void execute(Shell shell) {
        // Same guard as canExecute, reporting an error instead of returning silently.
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        if (project == null) {
            MessageDialog.openError(shell, "Error", "No project is open to migrate.");
            return;
        }

        MigrationController controller = new MigrationController();
        // The full history is passed to the dialog; choosing an attempt there runs the handler set
        // below.
        List<MigrationAttempt> attempts = controller.loadAttemptsHistory(project);
        MigrationHistoryDialog historyDialog = new MigrationHistoryDialog(shell, attempts);

        historyDialog.setRevertHandler((selectedAttempt) -> {
            ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
            try {
                // Forked off the UI thread and not cancellable; run returns only after the revert
                // finishes or throws.
                progressDialog.run(true, false, monitor -> {
                    monitor.beginTask("Reverting migration...", IProgressMonitor.UNKNOWN);
                    // Progress updates are discarded; the monitor shows only an indeterminate
                    // task.
                    controller.revert(selectedAttempt, (update) -> {
                    });

                    monitor.done();
                });
                // A revert can return without throwing yet leave a status other than REVERTED, so
                // the status decides success.
                if (selectedAttempt.getStatus() != MigrationAttempt.Status.REVERTED) {
                    MessageDialog.openError(shell, "Revert Failed",
                            "The migration revert process did not complete successfully. Please check the logs for more details.");
                    return;
                }
                MessageDialog afterRevertDialog = new MessageDialog(shell, "Revert Successful", null,
                        "Your project has been restored to its pre-migration state. "
                                + "You can now continue working with the original setup.",
                        MessageDialog.INFORMATION, new String[] { "Acknowledge" }, 0);
                // Shown only after a confirmed revert; an exception from the progress run gives
                // the failure message with its reason.
                afterRevertDialog.open();
            } catch (Exception e) {
                // The progress dialog wraps a failure from the revert in another exception, so its
                // cause is shown when present.
                MessageDialog.openError(shell, "Revert Failed",
                        "The migration revert process did not complete successfully: "
                                + (e.getCause() != null ? e.getCause() : e));
            }
        });
        // Blocks until the history dialog closes.
        historyDialog.open();
    }
}
