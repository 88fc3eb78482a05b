/*
 * Declares the migration workflow a caller drives: resolve a plan from a source and a target
 * version string, create an attempt that binds a project to that plan, run dry-run, apply, revert
 * or cancel on the attempt with a consumer of progress updates, and list a project's past
 * attempts.
 */
package com.evvania.katalon.migration.controller;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.model.ProgressUpdate;

import java.util.List;
import java.util.function.Consumer;

public interface IMigrationController {

	MigrationPlan fetchMigrationPlan(String fromVersion, String toVersion);

	MigrationAttempt initializeMigrationAttempt(ProjectEntity projectEntity, MigrationPlan migrationPlan);

	void dryRun(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback);

	void apply(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback);

	void revert(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback);

	void cancel(MigrationAttempt attempt, Consumer<ProgressUpdate> progressCallback);

	List<MigrationAttempt> loadAttemptsHistory(ProjectEntity projectEntity);
}
