/*
 * Drives the migration commands end to end inside one SWT shell opened for the whole class: each
 * test builds a handler with ContextInjectionFactory.make and invokes its @Execute or @CanExecute
 * method, then checks widgets, stored migration attempts and project files. Dialogs are answered
 * by pollers that whenShellShows puts on the display, and these fire whenever a modal dialog or
 * waitUntil dispatches events. Tests that need the feature set an IFeatureController in a child
 * context, leaving the shared host context with its FeatureController. Widgets are found by
 * walking the control tree with find, and buttons are pressed by sending selection events.
 */
package com.evvania.katalon.migration.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.TestProjects;
import com.evvania.katalon.migration.example.ExampleHost;
import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.FeatureController;
import com.evvania.katalon.session.core.services.IFeatureController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commands as the host runs them: handlers made through e4 DI in the example host's context,
 * with the progress view rendered in its console area. The test answers the dialogs itself.
 */
class MigrateHandlerTest {

	private static final String CART_STEPS = "Include/scripts/groovy/steps/CartSteps.groovy";

	private static Display display;

	private static Shell shell;

	private static IEclipseContext hostContext;

	/**
	 * Filled by the host through the callback given in startHost; it is static and never cleared,
	 * so the exact-list assertion in the licence test holds only while every other test runs in a
	 * context that grants the feature.
	 */
	private static final List<ProductFeature> notAvailableShown = new ArrayList<>();

	@BeforeAll
	static void startHost() throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		// The host context built here carries the plain FeatureController, so handlers made
		// directly in it go through the licence check.
		hostContext = ExampleHost.start(shell, new FeatureController(), notAvailableShown::add);
		shell.setSize(1200, 800);
		// The shell must be open for isVisible to report true on the view's buttons.
		shell.open();
	}

	@Test
	void licenceGateShowsNotAvailableAndChangesNothing() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		// Made in the host context itself, not a granted child, so the licence check applies.
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(Migrate10ToLatestHandler.class, hostContext),
				Execute.class, hostContext);
		// One entry, AUTO_MIGRATION, shows the gate was hit once; no stored attempt and a
		// byte-equal CartSteps file show that nothing ran after it.
		assertEquals(List.of(ProductFeature.AUTO_MIGRATION), notAvailableShown);
		assertTrue(MigrationAttempt.loadMigrationAttempts(project).isEmpty());
		assertEquals(Files.readString(TestProjects.FIXTURES.resolve("ks10").resolve(CART_STEPS)),
				TestProjects.read(project, CART_STEPS));
	}

	@Test
	void cancelInPrepareForMigrationRunsNothing() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		// Lookups in a child fall back to the parent, so only IFeatureController is replaced here,
		// and the shared host context keeps its own for the other tests.
		IEclipseContext granted = hostContext.createChild();
		granted.set(IFeatureController.class, feature -> true);
		// Scheduled before the handler runs, because if Execute opens the dialog modally, invoke
		// does not return until it has been answered.
		whenShellShows("Prepare for migration", dialog -> click(findButton(dialog, "Cancel")));
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(Migrate10ToLatestHandler.class, granted),
				Execute.class, granted);
		// Cancel must leave no folder for this project's UUID under the projects directory.
		assertFalse(Files.exists(Path.of(com.evvania.katalon.constants.GlobalStringConstants.KATALON_PROJECTS_DIR,
				project.getUUID())));
	}

	@Test
	void revertIsEnabledOnlyWithARevertableAttempt() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		Object handler = ContextInjectionFactory.make(RevertHandler.class, hostContext);
		// The same handler instance answers both times, so enablement is worked out on each call
		// from the project's current attempts, not fixed when the handler is made.
		assertEquals(false, ContextInjectionFactory.invoke(handler, CanExecute.class, hostContext));
		TestProjects.migrate(project, "10");
		assertEquals(true, ContextInjectionFactory.invoke(handler, CanExecute.class, hostContext));
	}

	@Test
	void migrateCommandRunsInTheProgressView() throws Exception {
		ProjectEntity project = runMigrateCommand();

		List<String> texts = texts(shell);
		assertTrue(texts.contains("Migrating from Studio 10 to 11"));
		assertTrue(texts.contains("✅ Migration Completed"));
		// The ks10 fixture yields four processed files, of which three are modified.
		assertTrue(texts.contains("4 / 4 total file(s)"));
		assertTrue(texts.contains("Modified files (3 files)"));
		assertTrue(texts.stream().anyMatch(text -> text.contains("Dry run completed")));
		assertTrue(findButton(shell, "View Change Log").isVisible());
		assertEquals(MigrationAttempt.Status.APPLIED, MigrationAttempt.loadMigrationAttempts(project).get(0).getStatus());
		assertTrue(TestProjects.read(project, CART_STEPS).contains("@Given(\"I have {int} cukes in my basket\")"));
	}

	@Test
	void changeLogListsTheChangedFiles() throws Exception {
		runMigrateCommand();
		AtomicBoolean listed = new AtomicBoolean();
		whenShellShows("Change log", changeLog -> {
			// The first List widget in the change-log shell holds the changed file paths; they are
			// compared as a set, so their order is free.
			org.eclipse.swt.widgets.List files = find(changeLog, org.eclipse.swt.widgets.List.class).get(0);
			assertEquals(Set.of(CART_STEPS, "Include/scripts/groovy/steps/Runner.groovy",
					"Include/scripts/groovy/steps/AnchoredSteps.groovy"), Set.copyOf(Arrays.asList(files.getItems())));
			// The first file is selected when the log opens.
			assertEquals(0, files.getSelectionIndex());
			assertTrue(texts(changeLog).stream().anyMatch(text -> text.contains("cucumber.api.java.en.Given")));
			// Set only after every check above, so waitUntil returns only once all of them have
			// passed.
			listed.set(true);
			changeLog.close();
		});
		click(findButton(shell, "View Change Log"));
		waitUntil(listed::get);
	}

	@Test
	void revertFromTheViewRestoresTheOriginals() throws Exception {
		ProjectEntity project = runMigrateCommand();
		whenShellShows("Revert to original version", dialog -> click(findButton(dialog, "Revert anyway")));
		click(findButton(shell, "Revert"));
		waitUntil(() -> texts(shell).stream().anyMatch(text -> text.contains("Revert completed")));
		assertArrayEquals(Files.readAllBytes(TestProjects.FIXTURES.resolve("ks10").resolve(CART_STEPS)),
				Files.readAllBytes(Path.of(project.getFolderLocation(), CART_STEPS)));
		assertTrue(texts(shell).stream().anyMatch(text -> text.contains("Restored file from backup: " + CART_STEPS)));
	}

	@Test
	void stopCancelsAndRevertsOnRequest() throws Exception {
		ProjectEntity project = runMigrateCommand();
		AtomicBoolean asked = new AtomicBoolean();
		whenShellShows("Stop Migration", dialog -> {
			click(findButton(dialog, "Revert"));
			asked.set(true);
		});
		// The stop control is picked as the first Button with an image in depth-first order, so
		// adding another image button earlier in the view would change what this clicks.
		click(find(shell, Button.class).stream().filter(button -> button.getImage() != null).findFirst().get());
		waitUntil(asked::get);
		assertTrue(texts(shell).contains("Migration stopped"));
		// The history includes this cancelled attempt as its newest entry.
		MigrationAttempt attempt = new com.evvania.katalon.migration.controller.MigrationController()
				.loadAttemptsHistory(project).get(0);
		assertEquals(MigrationAttempt.Status.CANCELLED, attempt.getStatus());
		assertArrayEquals(Files.readAllBytes(TestProjects.FIXTURES.resolve("ks10").resolve(CART_STEPS)),
				Files.readAllBytes(Path.of(project.getFolderLocation(), CART_STEPS)));
	}

	/**
	 * Runs "Migrate from Studio 10" with the feature granted by this test, answering its dialogs,
	 * until "Migration completed" has been acknowledged.
	 */
	private static ProjectEntity runMigrateCommand() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		IEclipseContext granted = hostContext.createChild();
		granted.set(IFeatureController.class, feature -> true);
		AtomicBoolean completed = new AtomicBoolean();
		// Both answers go on the display before the command starts; the second one keeps polling
		// until the completion dialog shows.
		whenShellShows("Prepare for migration", dialog -> click(findButton(dialog, "Start Migration")));
		whenShellShows("Migration completed", dialog -> {
			click(findButton(dialog, "Acknowledge"));
			completed.set(true);
		});
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(Migrate10ToLatestHandler.class, granted),
				Execute.class, granted);
		// Pumps events until the completion dialog has been acknowledged, with the 60-second limit
		// of waitUntil.
		waitUntil(completed::get);
		return project;
	}

	interface ShellAnswer {
		void answer(Shell shell);
	}

	/** Answers the shell with the given title as soon as it shows. */
	private static void whenShellShows(String title, ShellAnswer answer) {
		// An anonymous class rather than a lambda, because run reschedules itself through this; a
		// lambda here has no this of its own.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell candidate : display.getShells()) {
					// The title must match exactly and the shell must be visible; only the first
					// match is answered, and after that the poll stops.
					if (title.equals(candidate.getText()) && candidate.isVisible()) {
						answer.answer(candidate);
						return;
					}
				}
				// No limit: until a matching shell shows, the poll keeps rescheduling every 50 ms,
				// even after the test that set it has ended.
				display.timerExec(50, this);
			}
		});
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 60 seconds have passed without the condition turning true.
			assertFalse(System.currentTimeMillis() > deadline, "timed out");
			if (!display.readAndDispatch()) {
				// readAndDispatch returns false when the queue is empty; sleeping then keeps the
				// loop from spinning.
				Thread.sleep(10);
			}
		}
		// let the view take the updates queued before the condition was met
		while (display.readAndDispatch()) {
		}
	}

	private static void click(Button button) {
		// Calls the selection listeners directly and synchronously, with no OS click and an Event
		// whose fields are all left unset.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Button findButton(Composite parent, String text) {
		// Takes the first exact text match in depth-first order; get throws NoSuchElementException
		// when no button has that text.
		return find(parent, Button.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
	}

	private static List<String> texts(Composite parent) {
		List<String> texts = new ArrayList<>();
		find(parent, Label.class).forEach(label -> texts.add(label.getText()));
		// All label texts come first, then each StyledText's whole content, so log text is matched
		// with contains rather than equality.
		find(parent, StyledText.class).forEach(text -> texts.add(text.getText()));
		return texts;
	}

	private static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			// Pre-order and recursive: a matching Composite is added and is also searched, while
			// parent itself is never included.
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}
}
