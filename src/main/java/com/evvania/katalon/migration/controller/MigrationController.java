/*
 * Implements the migration workflow as a thin layer. Plan lookup goes to a fresh plan manager,
 * history goes to a static method on the attempt type, and every operation on an attempt is
 * forwarded unchanged to one service instance. Creating an attempt is the only step that does work
 * here: it runs safelySaveToJsonFile on the new attempt before returning it.
 */
package com.evvania.katalon.migration.controller;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.model.ProgressUpdate;
import com.evvania.katalon.migration.service.MigrationPlanManager;
import com.evvania.katalon.migration.service.MigrationService;

import java.util.List;
import java.util.function.Consumer;

public class MigrationController implements IMigrationController {

	/**
	 * One service per controller is shared by all four attempt operations, so any state it keeps
	 * carries across calls made through the same controller.
	 */
	private MigrationService migrationService = new MigrationService();

	public MigrationPlan fetchMigrationPlan(String fromVersion, String toVersion) {
		return new MigrationPlanManager().resolve(fromVersion, toVersion);
	}

	@Override
	public MigrationAttempt initializeMigrationAttempt(ProjectEntity projectEntity, MigrationPlan migrationPlan) {
		MigrationAttempt attempt = new MigrationAttempt(projectEntity, migrationPlan);
		attempt.safelySaveToJsonFile();
		return attempt;
	}

	public void dryRun(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback) {
		migrationService.dryRun(attempt, progressCallback);
	}

	public void apply(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback) {
		migrationService.apply(attempt, progressCallback);
	}

	public void revert(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback) {
		migrationService.revert(attempt, progressCallback);
	}

	public void cancel(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback) {
		migrationService.cancel(attempt, progressCallback);
	}

	public List<MigrationAttempt> loadAttemptsHistory(ProjectEntity projectEntity) {
		return MigrationAttempt.loadMigrationAttempts(projectEntity);
	}
}
