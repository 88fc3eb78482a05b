/*
 * Copies a fixture project into its own temporary folder under target/test-projects and opens that
 * copy, so each test changes only its own files. migrate runs a plan to version 11 with a dry run,
 * then an apply, and discards every progress update. read reads a file relative to the project
 * folder.
 */
package com.evvania.katalon.migration;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.controller.MigrationController;
import com.evvania.katalon.migration.model.MigrationAttempt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Fixture test projects under src/test/resources/projects, copied to a fresh folder per test.
 */
public class TestProjects {

	public static final Path FIXTURES = Path.of("src/test/resources/projects");

	/** Opens a fresh copy of the fixture as the current project. */
	public static ProjectEntity open(String fixture) throws IOException {
		Path source = FIXTURES.resolve(fixture);
		// The fixture name plus "-" prefixes a unique folder name; createDirectories does nothing
		// when target/test-projects already exists.
		Path target = Files.createTempDirectory(Files.createDirectories(Path.of("target", "test-projects")), fixture + "-");
		try (Stream<Path> paths = Files.walk(source)) {
			paths.forEach(path -> {
				try {
					// Files.walk visits a directory before its contents, so each parent folder
					// exists before a file is copied into it.
					Path copy = target.resolve(source.relativize(path).toString());
					if (Files.isDirectory(path)) {
						Files.createDirectories(copy);
					} else {
						Files.copy(path, copy);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
		return ProjectController.getInstance().openProject(target.toString());
	}

	/** Dry run and apply of the plan from the given version to 11. */
	public static MigrationAttempt migrate(ProjectEntity project, String fromVersion) {
		MigrationController controller = new MigrationController();
		MigrationAttempt attempt = controller.initializeMigrationAttempt(project,
				controller.fetchMigrationPlan(fromVersion, "11"));
		// The dry run comes before apply, and both ignore progress updates.
		controller.dryRun(attempt, update -> {
		});
		controller.apply(attempt, update -> {
		});
		return attempt;
	}

	public static String read(ProjectEntity project, String relativePath) throws IOException {
		return Files.readString(Path.of(project.getFolderLocation(), relativePath));
	}
}
