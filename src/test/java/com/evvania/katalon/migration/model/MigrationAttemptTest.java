/*
 * Checks the guards and history rules of migration attempts through MigrationController: apply
 * refuses an attempt with no completed dry run, revert refuses an applied attempt that has no
 * backup folder, and the history lists only revertable attempts, newest first, at most twenty. A
 * refusal leaves the status unchanged and is written to the attempt's log file.
 */
package com.evvania.katalon.migration.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.TestProjects;
import com.evvania.katalon.migration.controller.MigrationController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MigrationAttemptTest {

	private final MigrationController controller = new MigrationController();

	@Test
	void applyNeedsACompletedDryRun() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		// A fresh attempt is INIT, and with no dryRun before it, apply must leave it INIT.
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project, controller.fetchMigrationPlan("10", "11"));
		controller.apply(attempt, update -> {
		});
		assertEquals(MigrationAttempt.Status.INIT, attempt.getStatus());
		assertTrue(Files.readString(attempt.getLogFilePath()).contains("Cannot apply changes. Current status: INIT"));
	}

	@Test
	void revertNeedsABackup() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project, controller.fetchMigrationPlan("10", "11"));
		// Marking it APPLIED without creating getBackupPath() makes it non-revertable, so neither
		// the history nor hasAtLeastOneRevertableAttempt counts it.
		attempt.changeAndSaveStatus(MigrationAttempt.Status.APPLIED);
		assertTrue(controller.loadAttemptsHistory(project).isEmpty());
		assertTrue(!MigrationAttempt.hasAtLeastOneRevertableAttempt(project));

		controller.revert(attempt, update -> {
		});
		assertEquals(MigrationAttempt.Status.APPLIED, attempt.getStatus());
		assertTrue(Files.readString(attempt.getLogFilePath()).contains("No changed files to revert"));
	}

	@Test
	void historyListsRevertableAttemptsNewestFirstAtMostTwenty() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		List<MigrationAttempt> attempts = new ArrayList<>();
		for (int i = 0; i < 22; i++) {
			MigrationAttempt attempt = controller.initializeMigrationAttempt(project, controller.fetchMigrationPlan("10", "11"));
			attempt.changeAndSaveStatus(i == 21 ? MigrationAttempt.Status.DRY_RUN_COMPLETED : MigrationAttempt.Status.APPLIED);
			Files.createDirectories(attempt.getBackupPath());
			attempts.add(attempt);
			// Spaces the attempts at least 2 ms apart so their newest-first order is strict.
			Thread.sleep(2);
		}
		// Worked example: of 22 attempts, index 21 is only dry-run, leaving indexes 0 to 20 (21
		// attempts); the cap of 20 drops index 0, so the list runs from attempts[20] down to
		// attempts[1].
		List<MigrationAttempt> history = controller.loadAttemptsHistory(project);
		assertEquals(20, history.size());
		// the newest was never applied, so it is not listed
		assertEquals(attempts.get(20).getAttemptId(), history.get(0).getAttemptId());
		assertEquals(attempts.get(1).getAttemptId(), history.get(19).getAttemptId());
	}
}
