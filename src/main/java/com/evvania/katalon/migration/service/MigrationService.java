/*
 * Migrates a project's test code in user-driven stages, each working on one MigrationAttempt.
 * dryRun finds Groovy and settings properties files and parses the Groovy ones with OpenRewrite.
 * It runs the plan's recipes per file, then one scanning recipe over all parsed files, and records
 * one entry per file without touching project files. apply writes the recorded outputs after
 * backing up each existing original, and revert copies those backups back. Each stage links the
 * attempt's logger to the UI callback while it runs, and cancel only sets a status that the dryRun
 * loops poll between files.
 */
package com.evvania.katalon.migration.service;

import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationAttempt.Stats;
import com.evvania.katalon.migration.model.MigrationEntry;
import com.evvania.katalon.migration.model.MigrationEntry.SourceFileSyntaxType;
import com.evvania.katalon.migration.model.MigrationExecutionContextKeys;
import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.model.ProblemMarkerInfo;
import com.evvania.katalon.migration.model.ProgressUpdate;
import com.evvania.katalon.migration.model.ProgressUpdate.ProgressInfo;
import com.evvania.katalon.tracking.service.Trackings;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.text.PlainText;
import org.slf4j.Logger;

/**
 * Holds no fields: all state between stages lives in the MigrationAttempt passed in, and each call
 * builds its own parser and execution contexts.
 */
public class MigrationService {

	/**
	 * Steps run in a fixed order: scan, build to record problems before any change, per-file
	 * Groovy recipes, the scanning recipe over all AST sources, then properties files. The only
	 * files written are the compile-result snapshot and whatever the attempt's own methods save.
	 */
	public void dryRun(MigrationAttempt migrationAttempt, Consumer<ProgressUpdate> uiUpdateCallback) {
		Logger logger = MigrationAttemptLoggerFactory.getInstance().getOrCreateLogger(migrationAttempt);
		attachUILogConsumer(uiUpdateCallback, logger);

		Path projectPath = Path.of(migrationAttempt.getProjectRootPath());

		List<Path> sourcePaths = scanGroovyFiles(projectPath, logger);
		// scanGroovyFiles returns null only when the walk throws, and that ends the run. An empty
		// list goes on, so the rest of the dry run still happens with zero Groovy files.
		if (sourcePaths == null) {
			logger.info("No source files found. Stopping migration.");
			MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
			return;
		}

		List<Path> jsonPropertiesPaths = scanJsonPropertiesFiles(projectPath, logger);
		// A missing settings/internal folder makes the scan throw and return null, so it becomes
		// an empty list instead of stopping the Groovy migration.
		if (jsonPropertiesPaths == null) {
			jsonPropertiesPaths = List.of();
		}

		// The flag is handed to the scanning recipe later through its execution context.
		Boolean doesProjectHaveCucumberFiles = checkIfProjectHasCucumberFiles(projectPath, logger);

		logger.info("Collecting compilation problems before migration...");
		// Builds the workspace before any change, so this snapshot can later be compared with the
		// one apply takes.
		List<ProblemMarkerInfo> markers = compileAndCollectResult(migrationAttempt.getProjectNameId());
		writeProblemMarkersToFile(markers, migrationAttempt.getBeforeMigrationCompileResultPath().toString());

		migrationAttempt.updateProblemStatsBeforeMigration(markers);

		MigrationPlan plan = migrationAttempt.getMigrationPlan();
		Recipe groovyAstRecipe = plan.getGroovyAstRecipe();
		Recipe groovyNonAstRecipe = plan.getGroovyNonAstRecipe();
		Recipe scanningRecipe = plan.getScanningRecipe();
		Recipe allJsonPropertiesRecipe = plan.getJsonPropertiesRecipe();

		List<Path> classpathEntries = List.of();
		// One parser serves every file, with an empty classpath.
		GroovyParser parser = GroovyParser.builder().logCompilationWarningsAndErrors(true).classpath(classpathEntries)
				.build();

		// The total is the number of Groovy files plus properties files. For example, 10 Groovy
		// and 3 properties files give 13.
		ProgressInfo progressInfo = new ProgressInfo(sourcePaths.size() + jsonPropertiesPaths.size());
		// Holds each AST-parsed file, or its changed version, as input for the scanning recipe;
		// non-AST files never go in.
		List<SourceFile> parsedSources = new ArrayList<>();
		List<String> nonAstFilePaths = new ArrayList<>();

		logger.info("Starting scanning files...\n");

		for (Path sourcePath : sourcePaths) {
			// Cancellation is checked before each file, and entries for files already handled stay
			// on the attempt.
			if (migrationAttempt.isCancelled()) {
				logger.info("Migration was cancelled by user. Skipping remaining files.");
				break;
			}
			Path relativePath = projectPath.relativize(sourcePath);

			ExecutionContext ctx = new InMemoryExecutionContext();
			try {
				// Parses a single file per call, so an exception only turns this file into an
				// error entry. A null result is skipped with no entry and no progress step.
				SourceFile sourceFile = parser.parse(List.of(sourcePath), projectPath, ctx).findFirst().orElse(null);

				if (sourceFile == null) {
					continue;
				}

				// Check for parse errors
				GroovyErrorAnalyzer.ParseErrorDetails errorInfo = GroovyErrorAnalyzer.extractErrorInfo(sourceFile);

				// A non-null result means the Groovy parse hit errors. The file is then run as
				// plain text through the non-AST recipe instead of the AST one.
				if (errorInfo != null) {
					logger.info(relativePath + " (non-AST). Error: " + errorInfo);
					nonAstFilePaths.add(relativePath.toString());
					try {
						ExecutionContext fallbackCtx = new InMemoryExecutionContext();
						// Reads the raw text from disk, since the parsed tree is not usable here.
						PlainText plainSource = PlainText.builder().sourcePath(sourcePath)
								.text(Files.readString(sourcePath)).build();
						List<Result> fallbackResults = groovyNonAstRecipe
								.run(new InMemoryLargeSourceSet(List.of(plainSource)), fallbackCtx)
								.getChangeset().getAllResults();

						boolean fileChanged = false;
						// Only the first changed result becomes an entry, so this step gives each
						// file at most one entry.
						for (Result result : fallbackResults) {
							if (hasChanges(result)) {
								fileChanged = true;
								MigrationEntry entry = migrationAttempt.addEntry(MigrationEntry.changed(sourcePath,
										SourceFileSyntaxType.GROOVY_NON_AST, result));
								printChangedEntry(entry, logger);
								updateModifiedFileAppended(relativePath.toString(), uiUpdateCallback);
								break;
							}
						}

						if (!fileChanged) {
							migrationAttempt.addEntry(
									MigrationEntry.unchanged(sourcePath, SourceFileSyntaxType.GROOVY_NON_AST));
						}

						// Progress stops being reported once the attempt is cancelled, even for a
						// file that finished.
						if (!migrationAttempt.isCancelled()) {
							updateProgressPercent(progressInfo.increaseFilesProcessed(), uiUpdateCallback);
						}
					} catch (Throwable fallbackEx) {
						// A failed fallback stores both the original parse error and the
						// fallback's message in one error entry. It does not advance progress.
						logger.error(
								relativePath + ": got error - " + fallbackEx.getMessage(),
								fallbackEx);
						migrationAttempt.addEntry(MigrationEntry.error(sourcePath,
								SourceFileSyntaxType.GROOVY_NON_AST, errorInfo + " | non-ast fallback failed: "
										+ fallbackEx.getMessage()));
					}
					// Skips the AST path below for this file.
					continue;
				}

				logger.info(relativePath + " (AST)");
				// Added before the recipe runs, so the last slot is this file and set(size - 1)
				// below replaces exactly it.
				parsedSources.add(sourceFile);
				ExecutionContext recipeCtx = new InMemoryExecutionContext();
				List<Result> results = groovyAstRecipe
						.run(new InMemoryLargeSourceSet(List.of(sourceFile)), recipeCtx)
						.getChangeset().getAllResults();

				boolean fileChanged = false;
				for (Result result : results) {
					if (hasChanges(result)) {
						fileChanged = true;
						// The scanning recipe goes on from this file's changed text, not its original.
						parsedSources.set(parsedSources.size() - 1, result.getAfter());
						MigrationEntry entry = migrationAttempt.addEntry(
								MigrationEntry.changed(sourcePath, SourceFileSyntaxType.GROOVY_AST, result));
						printChangedEntry(entry, logger);
						updateModifiedFileAppended(relativePath.toString(), uiUpdateCallback);
						break;
					}
				}

				if (!fileChanged) {
					migrationAttempt.addEntry(MigrationEntry.unchanged(sourcePath, SourceFileSyntaxType.GROOVY_AST));
				}

				if (!migrationAttempt.isCancelled()) {
					updateProgressPercent(progressInfo.increaseFilesProcessed(), uiUpdateCallback);
				}
			} catch (Throwable e) {
				// Any parse or recipe failure gives an error entry typed GROOVY_AST, logged at
				// info level, with no progress step.
				logger.info(relativePath + ": got error - " + e.getMessage());
				migrationAttempt.addEntry(MigrationEntry.error(sourcePath, SourceFileSyntaxType.GROOVY_AST,
						e.getMessage()));
				continue;
			}
		}

		// run scanning recipe
		if (scanningRecipe != null && !parsedSources.isEmpty() && !migrationAttempt.isCancelled()) {
			// Runs once over all parsed sources together, and only when there is a scanning
			// recipe, at least one parsed source and no cancellation.
			try {
				ExecutionContext scanCtx = new InMemoryExecutionContext();
				scanCtx.putMessage(MigrationExecutionContextKeys.PROJECT_HAS_CUCUMBER_FILES, doesProjectHaveCucumberFiles);
				List<Result> scanResults = scanningRecipe
						.run(new InMemoryLargeSourceSet(parsedSources), scanCtx)
						.getChangeset().getAllResults();

				for (Result result : scanResults) {
					if (hasChanges(result)) {
						// The parser was given projectPath as the base, so source paths are
						// relative. Resolving them gives the same form as the scanned paths stored
						// in earlier entries, letting equals match them.
						Path afterPath = projectPath.resolve(result.getAfter().getSourcePath());
						// Looks for an entry the per-file recipe already marked CHANGED for this
						// same file.
						MigrationEntry entry = migrationAttempt.getEntries().stream()
								.filter(earlier -> earlier.getStatus() == MigrationEntry.Status.CHANGED
										&& earlier.getFilePath().equals(afterPath))
								.findFirst().orElse(null);
						if (entry != null) {
							// A file the per-file recipe already changed keeps its one entry, now from
							// its original text to this output, so apply backs it up and writes it once.
							List<List<Recipe>> recipes = new ArrayList<>(entry.getRawResult().getRecipes());
							recipes.addAll(result.getRecipes());
							// The merged Result keeps the per-file before-text, takes the scanning
							// after-text and lists both recipe groups. A file changed by recipe A
							// and then by recipe B ends with one entry naming both.
							entry.setRawResult(new Result(entry.getRawResult().getBefore(), result.getAfter(), recipes));
							// Rebuilt so the stored diff runs from the original text straight to
							// the final one.
							entry.setDiffContent(entry.getRawResult().diff());
						} else {
							// A file not changed by the per-file step, or one the scanning recipe
							// created, gets its own CHANGED entry.
							entry = migrationAttempt.addEntry(
									MigrationEntry.changed(afterPath, SourceFileSyntaxType.GROOVY_AST, result));
						}
						printChangedEntry(entry, logger);
						updateModifiedFileAppended(afterPath.toString(), uiUpdateCallback);
					}
				}
				// The whole scanning pass counts as a single progress step.
				if (!migrationAttempt.isCancelled()) {
					updateProgressPercent(progressInfo.increaseFilesProcessed(), uiUpdateCallback);
				}
			} catch (Throwable e) {
				// A failure drops every scanning result, but the per-file entries made above stay.
				logger.error("Failed to run scanning recipe: " + e.getMessage());
			}
		}

		// scan properties files
		for (Path sourcePath : jsonPropertiesPaths) {
			if (migrationAttempt.isCancelled()) {
				logger.info("Migration was cancelled by user. Skipping remaining files.");
				break;
			}
			Path relativePath = projectPath.relativize(sourcePath);

			ExecutionContext ctx = new InMemoryExecutionContext();
			try {
				// Properties files are read as plain text, and each ends with one entry: changed,
				// unchanged or error.
				PlainText plainSource = PlainText.builder().sourcePath(sourcePath)
						.text(Files.readString(sourcePath)).build();
				if (plainSource == null) {
					continue;
				}
				List<Result> results = allJsonPropertiesRecipe
						.run(new InMemoryLargeSourceSet(List.of(plainSource)), ctx)
						.getChangeset().getAllResults();

				boolean fileChanged = false;
				for (Result result : results) {
					if (hasChanges(result)) {
						fileChanged = true;
						MigrationEntry entry = migrationAttempt.addEntry(
								MigrationEntry.changed(sourcePath, SourceFileSyntaxType.JSON_PROPERTIES, result));
						printChangedEntry(entry, logger);
						updateModifiedFileAppended(relativePath.toString(), uiUpdateCallback);
						break;
					}
				}

				if (!fileChanged) {
					migrationAttempt
							.addEntry(MigrationEntry.unchanged(sourcePath, SourceFileSyntaxType.JSON_PROPERTIES));
				}

				if (!migrationAttempt.isCancelled()) {
					updateProgressPercent(progressInfo.increaseFilesProcessed(), uiUpdateCallback);
				}
			} catch (Throwable e) {
				logger.info(relativePath + ": got error - " + e.getMessage());
				migrationAttempt.addEntry(
						MigrationEntry.error(sourcePath, SourceFileSyntaxType.JSON_PROPERTIES, e.getMessage()));
				continue;
			}
		}

		// Stats are computed only after every entry exists, so they cover all three passes.
		migrationAttempt.calculateStats();

		// Logs completion only when the status change succeeds.
		if (migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.DRY_RUN_COMPLETED)) {
			logger.info("\nDry run completed\n");
		}

		printNonAstFiles(nonAstFilePaths, logger);

		MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
	}

	/**
	 * Writes each CHANGED entry's final text into the project, backing up the file first and
	 * appending its diff to the attempt's diff file. A full build afterwards records the problems
	 * after migration.
	 */
	public void apply(MigrationAttempt migrationAttempt, Consumer<ProgressUpdate> uiUpdateCallback) {
		Logger logger = MigrationAttemptLoggerFactory.getInstance().getOrCreateLogger(migrationAttempt);
		attachUILogConsumer(uiUpdateCallback, logger);

		// Returns before any status change or file write when the attempt cannot be applied.
		if (!migrationAttempt.canApply()) {
			logger.info("Cannot apply changes. Current status: " + migrationAttempt.getStatus());
			return;
		}

		// APPLYING is saved before the first write.
		migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.APPLYING);
		Path projectDir = Path.of(migrationAttempt.getProjectRootPath());
		String diffFilePath = migrationAttempt.getDiffFilePath().toString();
		boolean hasApplyFailedEntry = false;
		String errorMsg = "";

		// Opened in append mode, so diffs from earlier runs stay and new ones follow them.
		try (BufferedWriter diffWriter = new BufferedWriter(new FileWriter(diffFilePath, true))) {

			for (MigrationEntry entry : migrationAttempt.getEntries()) {
				// Entries without a raw result are skipped, since there is no text to write.
				if (entry.getStatus() == MigrationEntry.Status.CHANGED && entry.getRawResult() != null) {
					try {
						SourceFile afterFile = entry.getRawResult().getAfter();
						Path targetPath = projectDir.resolve(afterFile.getSourcePath());
						Path relativePath = projectDir.relativize(targetPath);

						// backup original file before apply changes
						try {
							// Backup comes before the write. A backup failure stops the whole loop
							// and marks the attempt failed, while files already written stay
							// written.
							backupFileIfNecessary(targetPath, projectDir, migrationAttempt.getBackupPath());
						} catch (Exception e) {
							String backupErrorMessage = "Failed to backup original file: "
									+ relativePath + ". Error: "
									+ e.getMessage();
							logger.error(backupErrorMessage, e);
							errorMsg = backupErrorMessage;
							hasApplyFailedEntry = true;
							break;
						}

						// printAll renders the full text of the tree, which becomes the new file
						// content.
						String content = afterFile.printAll();
						writeFileAtomically(targetPath, content);

						// Tells Eclipse about the changed file so the later build sees it.
						refreshEclipseResources(targetPath);

						if (entry.isNewlyAdded()) {
							logger.info("Created new file: " + relativePath);
						} else {
							logger.info("Applied changes to: " + relativePath);
						}

						// append the diff of changes to diff file
						safelyAppendDiff(diffWriter, entry);

					} catch (Exception e) {
						// Write errors for one entry are logged and the loop moves on. Only a
						// backup failure sets hasApplyFailedEntry.
						logger.error("Failed to apply changes to: " + entry.getFilePath() + ". Error: "
								+ e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// If the diff file cannot be opened, the loop body never runs and no entry is written.
			logger.error("Failed to open diff file for writing: " + diffFilePath + ". Error: " + e.getMessage());
		}

		// On success the project is built again, and the after-migration problems are saved,
		// counted and sent with the tracking event.
		if (!hasApplyFailedEntry) {
			if (migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.APPLIED)) {
				uiUpdateCallback.accept(ProgressUpdate.migrationStatusChanged(MigrationAttempt.Status.APPLIED));

				logger.info("Collecting compilation problems after migration...");
				List<ProblemMarkerInfo> markers = compileAndCollectResult(migrationAttempt.getProjectNameId());
				writeProblemMarkersToFile(markers, migrationAttempt.getAfterMigrationCompileResultPath().toString());

				migrationAttempt.updateProblemStatsAfterMigration(markers);

				printMigrationStats(migrationAttempt, logger);

				Stats stats = migrationAttempt.getStats();
				if (stats != null) {
					Trackings.trackAutoMigrateCompleted(true, stats.toTrackingProps());
				}
			}
		} else {
			if (migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.APPLY_FAILED)) {
				// errorMsg here holds the backup failure message set in the loop.
				migrationAttempt.setErrorMessage(errorMsg);
				uiUpdateCallback.accept(ProgressUpdate.migrationStatusChanged(MigrationAttempt.Status.APPLY_FAILED));
				Stats stats = migrationAttempt.getStats();
				if (stats != null) {
					Trackings.trackAutoMigrateCompleted(false, stats.toTrackingProps());
				}
			}
		}

		logger.info("Log files and diff files are saved in: " + migrationAttempt.getMigrationAttemptDirPath());
		logger.info("Please send those files to Katalon support team for further assistance.");

		MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
	}

	/**
	 * Copies every regular file under the backup folder back to the same relative path in the
	 * project.
	 */
	public void revert(MigrationAttempt migrationAttempt, Consumer<ProgressUpdate> uiUpdateCallback) {
		Logger logger = MigrationAttemptLoggerFactory.getInstance().getOrCreateLogger(migrationAttempt);
		attachUILogConsumer(uiUpdateCallback, logger);

		if (!migrationAttempt.canRevert()) {
			logger.info("Cannot revert changes. Current status: " + migrationAttempt.getStatus());
			return;
		}

		logger.info("\nReverting changes for project: " + migrationAttempt.getProjectRootPath() + "\n");

		Path projectDir = Path.of(migrationAttempt.getProjectRootPath());
		Path backupDir = migrationAttempt.getBackupPath();

		try {
			// Files.walk throws NoSuchFileException when apply never made a backup folder. That is
			// reported as nothing to revert, and the status is left unchanged.
			List<Path> backupFiles = Files.walk(backupDir).filter(Files::isRegularFile)
					.collect(Collectors.toList());

			for (Path backupFile : backupFiles) {
				Path relativePath = backupDir.relativize(backupFile);
				Path originalFilePath = projectDir.resolve(relativePath);

				Files.createDirectories(originalFilePath.getParent());
				// Overwrites the current file. Files that apply newly created had no original to
				// back up, so they are not removed here.
				Files.copy(backupFile, originalFilePath, StandardCopyOption.REPLACE_EXISTING);

				refreshEclipseResources(originalFilePath);

				logger.info("Restored file from backup: " + relativePath);
			}
		} catch (NoSuchFileException e) {
			logger.info("No changed files to revert");
			MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
			return;
		} catch (Throwable e) {
			// Stops partway: files restored so far stay restored, and the status is not changed to
			// REVERTED.
			logger.error("Failed to revert changes from backup. Error: " + e.getMessage());
			MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
			return;
		}

		if (migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.REVERTED)) {
			logger.info("\nRevert completed\n");
			uiUpdateCallback.accept(ProgressUpdate.migrationStatusChanged(MigrationAttempt.Status.REVERTED));
			Stats stats = migrationAttempt.getStats();
			if (stats != null) {
				Trackings.trackAutoMigrateReverted(stats.getTotalFileChanges());
			}
		}

		MigrationAttemptLoggerFactory.getInstance().detachUILogConsumer(logger);
	}

	/**
	 * Only changes the status. The dryRun loops read it between files, and the early return keeps
	 * the tracking event to one per cancellation.
	 */
	public void cancel(MigrationAttempt migrationAttempt, Consumer<ProgressUpdate> uiUpdateCallback) {
		if (migrationAttempt.isCancelled()) {
			return;
		}

		if (migrationAttempt.changeAndSaveStatus(MigrationAttempt.Status.CANCELLED)) {
			uiUpdateCallback.accept(ProgressUpdate.migrationStatusChanged(MigrationAttempt.Status.CANCELLED));
			Stats stats = migrationAttempt.getStats();
			if (stats != null) {
				Trackings.trackAutoMigrateCancelled(stats.toTrackingProps());
			}
		}
	}

	/**
	 * Failing to list recipe names is logged rather than thrown, so a dry run is not stopped by
	 * logging.
	 */
	private void printChangedEntry(MigrationEntry entry, Logger logger) {
		// print to log file
		logger.info("Recipes applied ✅");
		try {
			for (String recipeName : entry.getModifiedByRecipeNames()) {
				logger.info("- " + recipeName);
			}
		} catch (Exception e) {
			logger.error("Failed to get recipe list: " + e.getMessage(), e);
		}
		logger.info("");
	}

	/**
	 * Logs nothing when every Groovy file parsed as AST.
	 */
	private void printNonAstFiles(List<String> nonAstRelativePaths, Logger logger) {
		if (nonAstRelativePaths.isEmpty()) {
			return;
		}
		logger.info("\n==== Files with parse errors (non-AST) ====");
		for (String path : nonAstRelativePaths) {
			logger.info(path);
		}
		logger.info("===========================================\n");
	}

	/**
	 * Logs file counts per syntax type and problem counts before and after the migration.
	 */
	private void printMigrationStats(MigrationAttempt migrationAttempt, Logger logger) {
		Stats stats = migrationAttempt.getStats();
		if (stats == null) {
			logger.info("No migration stats available.");
			return;
		}

		logger.info("\n==== Migration Stats ====");
		logger.info("Groovy (AST) files: " + stats.getNumGroovyAstFiles());
		logger.info("Groovy (non-AST) files: " + stats.getNumGroovyNonAstFiles());
		logger.info("JSON properties files: " + stats.getNumJsonPropertiesFiles());

		logger.info("Groovy (AST) file changes: " + stats.getNumGroovyAstFileChanges());
		logger.info("Groovy (non-AST) file changes: " + stats.getNumGroovyNonAstFileChanges());
		logger.info("JSON properties file changes: " + stats.getNumJsonPropertiesFileChanges());

		logger.info("Problems before migration: ERROR=" + stats.getNumProblemsErrorBefore() + ", WARNING="
				+ stats.getNumProblemsWarningBefore());
		logger.info("Problems after migration: ERROR=" + stats.getNumProblemsErrorAfter() + ", WARNING="
				+ stats.getNumProblemsWarningAfter());

		logger.info("=========================\n");
	}

	/**
	 * A file that does not exist yet gets no backup. The backup mirrors the project tree, so
	 * project/Scripts/A.groovy goes to backup/Scripts/A.groovy, and an existing backup there is
	 * replaced.
	 */
	private void backupFileIfNecessary(Path originalFilePath, Path projectRoot, Path backupDir) throws IOException {
		if (!Files.exists(originalFilePath)) {
			return;
		}
		Path relativePath = projectRoot.relativize(originalFilePath);
		Path backupPath = backupDir.resolve(relativePath);

		Files.createDirectories(backupPath.getParent());
		Files.copy(originalFilePath, backupPath, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Skips null or empty diffs and separates each diff with a blank line. A failed write is
	 * dropped, so the apply loop continues.
	 */
	private void safelyAppendDiff(BufferedWriter diffWriter, MigrationEntry entry) {
		if (diffWriter == null || entry == null) {
			return;
		}
		String diffContent = entry.getDiffContent();
		if (diffContent == null || diffContent.isEmpty()) {
			return;
		}
		try {
			diffWriter.write(diffContent);
			diffWriter.write("\n\n");
		} catch (Exception e) {
		}
	}

	/**
	 * The temp file sits beside the target, e.g. A.groovy.tmp, so the move stays within one
	 * directory. The finally block removes the temp file if the move failed; after a successful
	 * move there is nothing left to delete.
	 */
	private void writeFileAtomically(Path targetPath, String content) throws IOException {
		Path tempFile = targetPath.resolveSibling(targetPath.getFileName().toString() + ".tmp");
		try {
			Files.writeString(tempFile, content);
			Files.move(tempFile, targetPath, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tempFile);
		}
	}

	/**
	 * Maps the disk path to a workspace file, which is null when the path lies outside the
	 * workspace. It refreshes the file and its parent at depth zero and ignores any error.
	 */
	private void refreshEclipseResources(Path filePath) {
		try {
			IFile iFile = ResourcesPlugin.getWorkspace().getRoot()
					.getFileForLocation(new org.eclipse.core.runtime.Path(filePath.toString()));
			if (iFile != null && iFile.exists()) {
				iFile.refreshLocal(IResource.DEPTH_ZERO, null);
				if (iFile.getParent() != null) {
					iFile.getParent().refreshLocal(IResource.DEPTH_ZERO, null);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Compares the printed text on both sides. A missing before-side with a present after-side
	 * counts as a new file, and a present before-side with a missing after-side counts as a
	 * deletion.
	 */
	private boolean hasChanges(Result result) {
		if (result == null) {
			return false;
		}
		if (result.getBefore() == null && result.getAfter() == null) {
			return false;
		}
		if (result.getBefore() == null && result.getAfter() != null) {
			// New file creation
			return true;
		}
		if (result.getBefore() != null && result.getAfter() == null) {
			// File deletion
			return true;
		}
		return !result.getBefore().printAll().equals(result.getAfter().printAll());
	}

	/**
	 * With a null callback, log lines go only to the attempt's logger.
	 */
	private void attachUILogConsumer(Consumer<ProgressUpdate> uiUpdateCallback, Logger logger) {
		if (uiUpdateCallback != null) {
			MigrationAttemptLoggerFactory.getInstance().attachUILogConsumer(logger, uiUpdateCallback);
		}
	}

	/**
	 * Searches up to 999 levels deep. Files named TempTestCase… or TempTestSuite… are dropped when
	 * "Libs" appears anywhere in the full path string, so a folder such as MyLibs also matches.
	 * Returns null only when the walk throws.
	 */
	private List<Path> scanGroovyFiles(Path projectPath, Logger logger) {
		try {
			List<Path> sourcePaths = Files.find(projectPath, 999, (path, attrs) -> {
				if (!attrs.isRegularFile()) {
					return false;
				}
				String fileName = path.getFileName().toString();
				if (!fileName.endsWith(".groovy")) {
					return false;
				}
				if (fileName.startsWith("TempTestCase") || fileName.startsWith("TempTestSuite")) {
					// exclude temp generated files such as TempTestCase###.groovy
					String pathStr = path.toString();
					if (pathStr.contains("Libs")) {
						return false;
					}
				}
				return true;
			}).collect(Collectors.toList());
			logger.info("Found " + sourcePaths.size() + " groovy source files in project: " + projectPath + "\n");
			return sourcePaths;
		} catch (IOException e) {
			logger.error("Failed to scan files in project: " + projectPath + ". Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Looks only under settings/internal, and returns null if that folder is missing or
	 * unreadable.
	 */
	private List<Path> scanJsonPropertiesFiles(Path projectPath, Logger logger) {
		Path settingsPath = projectPath.resolve("settings").resolve("internal");
		try {
			List<Path> sourcePaths = Files.find(settingsPath, 999, (path, attrs) -> {
				return attrs.isRegularFile() && path.getFileName().toString().endsWith(".properties");
			}).collect(Collectors.toList());
			logger.info(
					"Found " + sourcePaths.size() + " properties files in project settings/internal: " + projectPath
							+ "\n");
			return sourcePaths;
		} catch (IOException e) {
			logger.error("Failed to scan files in project: " + projectPath + ". Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A failure is logged and reported as false, the same result as a project with no .feature
	 * files.
	 */
	private Boolean checkIfProjectHasCucumberFiles(Path projectPath, Logger logger) {
		// Closed here, as the search stops at the first match with directories still open.
		try (Stream<Path> cucumberFiles = Files.find(projectPath, 999, (path, attrs) -> {
			return attrs.isRegularFile() && path.getFileName().toString().endsWith(".feature");
		})) {
			Optional<Path> cucumberFileOption = cucumberFiles.findFirst();

			boolean hasCucumberFiles = cucumberFileOption.isPresent();
			logger.info(hasCucumberFiles ? "Project has BDD cucumber files\n"
					: "Project does not have BDD cucumber files\n");
			return hasCucumberFiles;
		} catch (Exception e) {
			logger.error(
					"Failed to detect if project has cucumber files or not: " + projectPath + ". Error: "
							+ e.getMessage());
		}
		return false;
	}

	/**
	 * Does nothing when there is no UI callback; the same holds for the modified-file update
	 * below.
	 */
	private void updateProgressPercent(ProgressInfo progressInfo, Consumer<ProgressUpdate> uiUpdateCallback) {
		if (uiUpdateCallback != null) {
			uiUpdateCallback.accept(ProgressUpdate.percentChanged(progressInfo));
		}
	}

	private void updateModifiedFileAppended(String filePath, Consumer<ProgressUpdate> uiUpdateCallback) {
		if (uiUpdateCallback != null) {
			uiUpdateCallback.accept(ProgressUpdate.modifiedFileAppended(filePath));
		}
	}

	/**
	 * Refreshes the project from disk before the full build, so files written outside Eclipse are
	 * seen. Any exception returns the markers gathered so far, which may be none.
	 */
	private List<ProblemMarkerInfo> compileAndCollectResult(String projectNameId) {
		List<ProblemMarkerInfo> problemInfos = new ArrayList<>();
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectNameId);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);

			IMarker[] markers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			for (IMarker marker : markers) {
				// A missing severity defaults to -1 and falls into INFO, as does any value other
				// than error or warning.
				int severity = marker.getAttribute(IMarker.SEVERITY, -1);
				String severityStr = switch (severity) {
					case IMarker.SEVERITY_ERROR -> "ERROR";
					case IMarker.SEVERITY_WARNING -> "WARNING";
					default -> "INFO";
				};

				String message = marker.getAttribute(IMarker.MESSAGE, "");
				int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
				String fileName = marker.getResource().getFullPath().toString();

				problemInfos.add(new ProblemMarkerInfo(message, lineNumber, fileName, severityStr));
			}
		} catch (Exception e) {
			// ignore exception
		}
		return problemInfos;
	}

	/**
	 * Overwrites the output file with one line per marker via toString. Write errors are ignored,
	 * so the caller's stats still use the in-memory list.
	 */
	private void writeProblemMarkersToFile(List<ProblemMarkerInfo> problems, String outputFilePath) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilePath))) {
			for (ProblemMarkerInfo problem : problems) {
				writer.write(problem.toString());
				writer.newLine();
			}
		} catch (Exception e) {
			// ignore exception
		}
	}
}
