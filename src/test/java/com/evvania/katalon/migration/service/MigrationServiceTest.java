/*
 * Runs the controller's dry-run and cancel paths on the ks10 fixture and checks what the migration
 * service records: the syntax type chosen for each source file, the log file text, the progress
 * updates sent to the listener, and the saved metadata. The listener is a plain list, so every
 * update can be inspected once the calls return.
 */
package com.evvania.katalon.migration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.TestProjects;
import com.evvania.katalon.migration.controller.MigrationController;
import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationEntry;
import com.evvania.katalon.migration.model.MigrationEntry.SourceFileSyntaxType;
import com.evvania.katalon.migration.model.ProgressUpdate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MigrationServiceTest {

	@Test
	void unresolvedImportsParseAsAstAndSyntaxErrorsFallBackToPlainText() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		MigrationController controller = new MigrationController();
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project, controller.fetchMigrationPlan("10", "11"));
		List<ProgressUpdate> updates = new ArrayList<>();
		controller.dryRun(attempt, updates::add);

		// Keys are paths relative to the project folder; toMap throws on a duplicate key, so this
		// also requires exactly one entry per file.
		Map<String, SourceFileSyntaxType> syntaxTypes = attempt.getEntries().stream().collect(Collectors.toMap(
				entry -> Path.of(project.getFolderLocation()).relativize(entry.getFilePath()).toString(),
				MigrationEntry::getSourceFileSyntaxType));
		// a script with no imports to resolve, one full of unresolved imports, one with a syntax error
		assertEquals(SourceFileSyntaxType.GROOVY_AST, syntaxTypes.get("Include/scripts/groovy/steps/Runner.groovy"));
		// Unresolved imports still give a GROOVY_AST entry, while a syntax error gives
		// GROOVY_NON_AST.
		assertEquals(SourceFileSyntaxType.GROOVY_AST, syntaxTypes.get("Scripts/Login/Script1700000000000.groovy"));
		assertEquals(SourceFileSyntaxType.GROOVY_NON_AST, syntaxTypes.get("Include/scripts/groovy/steps/AnchoredSteps.groovy"));

		String log = Files.readString(attempt.getLogFilePath());
		// The trailing newline pins the marker to the end of the line.
		assertTrue(log.contains("Scripts/Login/Script1700000000000.groovy (AST)\n"));
		assertTrue(log.contains("Include/scripts/groovy/steps/AnchoredSteps.groovy (non-AST). Error: "
				+ "org.codehaus.groovy.control.CompilationFailedException: parsing failed\n"));
		// The log must carry no OpenRewrite class names, only the Groovy compiler's exception.
		assertFalse(log.contains("org.openrewrite"));
		List<String> logAppended = updates.stream().filter(update -> update.getType() == ProgressUpdate.UpdateType.LOG_APPENDED)
				.map(update -> update.getLogMessage().get()).collect(Collectors.toList());
		// Each LOG_APPENDED message plus a newline, joined in order, must equal the log file
		// exactly, so every logged line is sent once, in the same order, with nothing added or
		// missing.
		assertEquals(log, logAppended.stream().map(message -> message + "\n").collect(Collectors.joining()));
	}

	@Test
	void cancelledAttemptStaysCancelledAndIsNotApplied() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		MigrationController controller = new MigrationController();
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project, controller.fetchMigrationPlan("10", "11"));
		List<ProgressUpdate> updates = new ArrayList<>();
		// Cancelling first: the dry run and apply that follow must both be refused.
		controller.cancel(attempt, updates::add);
		controller.dryRun(attempt, updates::add);
		controller.apply(attempt, updates::add);

		assertEquals(MigrationAttempt.Status.CANCELLED, attempt.getStatus());
		assertTrue(Files.readString(attempt.getMetadataJsonPath()).contains("\"status\":\"CANCELLED\""));
		// No entries means the dry run did no work on the cancelled attempt.
		assertTrue(attempt.getEntries().isEmpty());
		// Without any PERCENT_CHANGED update, no progress was reported.
		assertTrue(updates.stream().noneMatch(update -> update.getType() == ProgressUpdate.UpdateType.PERCENT_CHANGED));
		assertTrue(Files.readString(attempt.getLogFilePath()).contains("Cannot apply changes. Current status: CANCELLED"));
		// No backup folder, so apply wrote nothing to the project.
		assertFalse(Files.exists(attempt.getBackupPath()));
	}
}
