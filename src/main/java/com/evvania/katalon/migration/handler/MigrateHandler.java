/*
 * Drives a script migration for the open project from a source to a target version, with the
 * version-specific subclasses supplying the pair. execute checks the product feature and the open
 * project, loads a migration plan under a modal progress dialog, asks for confirmation, opens the
 * progress part in the console stack and then schedules a background job. That job's runMigration
 * creates an attempt and wires the progress part's stop, revert, change-log and documentation
 * actions to the same controller and attempt. It then runs a dry run followed by the apply, and
 * finally shows a result dialog on the UI thread.
 */
package com.evvania.katalon.migration.handler;

import com.evvania.katalon.composer.components.application.ApplicationSingleton;
import com.evvania.katalon.composer.components.services.ModelServiceSingleton;
import com.evvania.katalon.composer.components.services.PartServiceSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.controller.MigrationController;
import com.evvania.katalon.migration.dialog.MigrationHistoryDialog;
import com.evvania.katalon.migration.dialog.PatchViewerDialog;
import com.evvania.katalon.migration.dialog.PostCancelMigrationDialog;
import com.evvania.katalon.migration.dialog.PostCompleteDialog;
import com.evvania.katalon.migration.dialog.PostFailMigrationDialog;
import com.evvania.katalon.migration.dialog.PrepareForMigrationDialog;
import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.model.ProgressUpdate;
import com.evvania.katalon.migration.parts.MigrationProgressPart;
import com.evvania.katalon.migration.service.MigrationAttemptLoggerFactory;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IFeatureController;
import com.evvania.katalon.session.core.services.IProductFeatureDialog;
import com.evvania.katalon.tracking.service.Trackings;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MigrateHandler {

	/**
	 * Injected; decides whether the auto-migration feature is available to the user.
	 */
	@Inject
	private IFeatureController featureController;

	@Inject
	private IProductFeatureDialog productFeatureDialog;

	/**
	 * Enables the command only while a project is open; execute still checks again before doing
	 * any work.
	 */
	@CanExecute
	public boolean canExecute() {
		ProjectEntity project = ProjectController.getInstance().getCurrentProject();
		if (project != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shared entry point for the subclasses; the version 9 handler, for example, passes "9" and
	 * "11". Each early return leaves nothing started: no plan loaded and no job scheduled.
	 */
	public void execute(Shell shell, String fromVersion, String toVersion) {
		if (!featureController.canUse(ProductFeature.AUTO_MIGRATION)) {
			productFeatureDialog.showNotAvailableFeature(ProductFeature.AUTO_MIGRATION);
			return;
		}
		ProjectEntity project = ProjectController.getInstance().getCurrentProject();
		if (project == null) {
			MessageDialog.openError(shell, "Error", "No project is open to migrate.");
			return;
		}
		// Records the chosen recipe pair as "<from>_to_<to>", so "9" and "11" give "9_to_11".
		Trackings.trackAutoMigrateSelectRecipes(String.format("%s_to_%s", fromVersion, toVersion));
		MigrationController controller = new MigrationController();
		// The plan is set from inside the lambda run by the progress dialog, which cannot assign a
		// local variable, so a holder carries it out.
		AtomicReference<MigrationPlan> migrationPlanHolder = new AtomicReference<>();
		try {
			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
			// Forked so the fetch runs off the UI thread while the dialog blocks input; not
			// cancellable, and run returns only after the fetch finishes or throws.
			progressDialog.run(true, false, monitor -> {
				monitor.beginTask("Loading migration plan...", IProgressMonitor.UNKNOWN);
				migrationPlanHolder.set(controller.fetchMigrationPlan(fromVersion, toVersion));
				monitor.done();
			});
		} catch (Exception e) {
			// Any failure from the fetch, as wrapped by the progress dialog, ends the command with
			// an error message.
			MessageDialog.openError(shell, "Error", "Failed to load migration plan: " + e.getMessage());
			return;
		}

		MigrationPlan migrationPlan = migrationPlanHolder.get();
		PrepareForMigrationDialog prepareDialog = new PrepareForMigrationDialog(shell,
				migrationPlan.getDocumentationLink());
		// Set only by the Start Migration button's listener; Cancel or closing the window leaves
		// it false, and open blocks until the dialog closes, so the check below sees the final
		// answer.
		AtomicBoolean userAgreedToMigrate = new AtomicBoolean(false);
		prepareDialog.setStartMigrationHandler(() -> {
			userAgreedToMigrate.set(true);
		});
		prepareDialog.open();
		if (!userAgreedToMigrate.get()) {
			return;
		}

		// The view must exist before the job starts because runMigration wires its actions and
		// sends it every progress update.
		MigrationProgressPart migrationProgressView = openMigrationProgressView();
		if (migrationProgressView == null) {
			MessageDialog.openError(shell, "Error", "Migration progress view could not be opened.");
			return;
		}
		// The migration runs in a background job so the UI stays responsive; any throwable becomes
		// an ERROR status for the job instead of escaping the worker thread.
		Job migrateJob = new Job("Katalon Project Migration") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					runMigration(project, migrationPlan, migrationProgressView);
					return Status.OK_STATUS;
				} catch (Throwable t) {
					return new Status(IStatus.ERROR, "com.evvania.katalon.migration",
							"Migration job failed: " + t.getMessage(), t);
				}
			}
		};
		// Not a user job, so no progress dialog pops up for it; LONG priority marks it as
		// long-running for the job scheduler.
		migrateJob.setUser(false);
		migrateJob.setPriority(Job.LONG);
		migrateJob.schedule();
	}

	/**
	 * Returns null only when the progress part cannot be found in the console stack; otherwise it
	 * restores and shows the console stack, selects and activates the part, and returns the part's
	 * implementation object.
	 */
	private MigrationProgressPart openMigrationProgressView() {
		EModelService modelService = ModelServiceSingleton.getInstance().getModelService();
		MApplication application = ApplicationSingleton.getInstance().getApplication();
		EPartService partService = PartServiceSingleton.getInstance().getPartService();
		// Only the first perspective stack's selected perspective is searched, so at least one
		// perspective stack must exist.
		List<MPerspectiveStack> psList = modelService.findElements(application, null, MPerspectiveStack.class, null);
		MPartStack consolePartStack = (MPartStack) modelService.find("com.evvania.katalon.partstack.console",
				psList.get(0).getSelectedElement());
		// Removing the MINIMIZED tag and making the stack visible and to-be-rendered restores it
		// so the part inside it can be shown.
		consolePartStack.getTags().remove(IPresentationEngine.MINIMIZED);
		consolePartStack.setVisible(true);
		if (!consolePartStack.isToBeRendered()) {
			consolePartStack.setToBeRendered(true);
		}
		MPart migrationProgressPart = (MPart) modelService.find("com.evvania.katalon.migration.part.progress",
				consolePartStack);
		if (migrationProgressPart == null) {
			return null;
		}
		if (!consolePartStack.getChildren().contains(migrationProgressPart)) {
			partService.createPart("com.evvania.katalon.migration.part.progress");
			consolePartStack.getChildren().add(migrationProgressPart);
		}
		if (!migrationProgressPart.isToBeRendered()) {
			migrationProgressPart.setToBeRendered(true);
		}
		migrationProgressPart.setVisible(true);
		consolePartStack.setSelectedElement(migrationProgressPart);
		partService.activate(migrationProgressPart, true);
		// getObject gives the contribution instance behind the model part, cast to the progress
		// part class that receives updates.
		return (MigrationProgressPart) migrationProgressPart.getObject();
	}

	/**
	 * Runs on the job thread. The attempt created here is shared by the stop, change-log and
	 * documentation actions and by the final dialog, so they all act on this one run.
	 */
	private void runMigration(ProjectEntity project, MigrationPlan migrationPlan,
			MigrationProgressPart migrationProgressPart) {
		MigrationController controller = new MigrationController();
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project, migrationPlan);

		migrationProgressPart.prepareToRunWithPlan(attempt.getMigrationPlan());
		// One callback forwards every update from dry run, apply, cancel and revert to the same
		// progress part.
		Consumer<ProgressUpdate> progressCallback = (update) -> {
			migrationProgressPart.onProgressUpdate(update);
		};
		// Stop cancels the attempt first and then offers to revert what was already changed.
		migrationProgressPart.setStopHandler(() -> {
			controller.cancel(attempt, progressCallback);
			Shell shell = Display.getCurrent().getActiveShell();
			PostCancelMigrationDialog dialog = new PostCancelMigrationDialog(shell);
			dialog.setRevertHandler(() -> {
				controller.revert(attempt, progressCallback);
			});
			dialog.setKeepChangesHandler(() -> {
			});
			dialog.open();
		});
		// History is reloaded on each click, so attempts recorded by earlier runs are listed too;
		// the revert acts on the chosen attempt, not necessarily this one.
		migrationProgressPart.setRevertHandler(() -> {
			Shell shell = Display.getCurrent().getActiveShell();
			List<MigrationAttempt> attempts = controller.loadAttemptsHistory(project);
			MigrationHistoryDialog dialog = new MigrationHistoryDialog(shell, attempts);
			dialog.setRevertHandler((selectedAttempt) -> {
				controller.revert(selectedAttempt, progressCallback);
			});
			dialog.open();
		});
		migrationProgressPart.setViewChangeLogHandler(() -> {
			Shell shell = Display.getCurrent().getActiveShell();
			PatchViewerDialog.openStandalonePatchViewer(shell, attempt);
		});
		migrationProgressPart.setOpenDocumentationHandler(() -> {
			Program.launch(attempt.getMigrationPlan().getDocumentationLink());
		});
		MigrationAttemptLoggerFactory.getInstance().muteOpenRewriteLogger();
		// The dry run happens first and then the apply; both report through the same callback and
		// update the attempt, whose status is read only once apply returns.
		controller.dryRun(attempt, progressCallback);
		controller.apply(attempt, progressCallback);
		// The status is copied before handing off to the UI thread, so the dialog reflects the
		// state right after apply.
		MigrationAttempt.Status attemptStatus = attempt.getStatus();
		// Dialogs are created through asyncExec because this method runs on the job thread, not
		// the UI thread.
		UISynchronizeService.asyncExec(() -> {
			Shell shell = Display.getCurrent().getActiveShell();
			switch (attemptStatus) {
				case APPLIED:
					PostCompleteDialog dialogOk = new PostCompleteDialog(shell);
					dialogOk.open();
					break;
				case APPLY_FAILED:
					PostFailMigrationDialog dialogFail = new PostFailMigrationDialog(shell, attempt.getErrorMessage());
					dialogFail.setRevertHandler(() -> {
						controller.revert(attempt, progressCallback);
					});
					dialogFail.setKeepChangesHandler(() -> {
					});
					dialogFail.open();
					break;
				// Any status other than APPLIED or APPLY_FAILED shows no result dialog.
				default:
					break;
				}
		});
	}

}
