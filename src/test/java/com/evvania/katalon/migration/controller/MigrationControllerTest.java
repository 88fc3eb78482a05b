/*
 * End-to-end tests of MigrationController on fixture projects. Each test opens a fresh fixture
 * copy, migrates it to 11, and checks the rewritten scripts by text. One also checks the attempt's
 * status, stats, metadata JSON, diff, log and backup, then reverts and checks the files byte for
 * byte. The last test deletes fixture files first, to show when the BDD listener is created or
 * left alone.
 */
package com.evvania.katalon.migration.controller;

import static com.evvania.katalon.migration.TestProjects.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.migration.TestProjects;
import com.evvania.katalon.migration.model.MigrationAttempt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MigrationControllerTest {

	/**
	 * Paths are relative to the project root and serve both for reading migrated files and for
	 * finding their backups.
	 */
	private static final String CART_STEPS = "Include/scripts/groovy/steps/CartSteps.groovy";

	private static final String ANCHORED_STEPS = "Include/scripts/groovy/steps/AnchoredSteps.groovy";

	private static final String LISTENER = "Test Listeners/CommonListener.groovy";

	private static final String MOBILE_LISTENER = "Test Listeners/MobileListener.groovy";

	@Test
	void migrates10To11AndRevertsByteForByte() throws Exception {
		ProjectEntity project = TestProjects.open("ks10");
		MigrationAttempt attempt = TestProjects.migrate(project, "10");

		String cartSteps = read(project, CART_STEPS);
		assertTrue(cartSteps.contains("import io.cucumber.java.en.Given"));
		assertTrue(cartSteps.contains("import io.cucumber.java.Scenario"));
		assertTrue(cartSteps.contains("@Given(\"I have {int} cukes in my basket\")"));
		assertTrue(cartSteps.contains("@Then('I see {} in the basket')"));
		// Each four-backslash pair in the Java literal stands for two backslashes in the script,
		// so the file holds \\(fast\\) inside the Cucumber expression.
		assertTrue(cartSteps.contains("@When(\"I eat {int} cukes \\\\(fast\\\\)\")"));
		assertTrue(read(project, "Include/scripts/groovy/steps/Runner.groovy").contains("import io.cucumber.junit.CucumberOptions"));
		// the unparseable script takes the plain-text way
		String anchoredSteps = read(project, ANCHORED_STEPS);
		assertTrue(anchoredSteps.contains("import io.cucumber.java.en.When"));
		assertTrue(anchoredSteps.contains("@When(\"I eat {int} cukes\")"));
		// The anchored regex form is present in the non-AST script after migration.
		assertTrue(anchoredSteps.contains("@Given(\"^I have (\\\\d+) cukes$\")"));

		assertEquals(MigrationAttempt.Status.APPLIED, attempt.getStatus());
		assertTrue(Files.readString(attempt.getMetadataJsonPath()).contains("\"status\":\"APPLIED\""));
		// Three files changed: the two step scripts and Runner.groovy, the same three the revert
		// check below covers.
		assertEquals(3, attempt.getStats().getTotalFileChanges());
		// The diff's added line starts with "+" followed by the tab indentation from the script.
		assertTrue(Files.readString(attempt.getDiffFilePath()).contains("+\t@Given(\"I have {int} cukes in my basket\")"));
		String log = Files.readString(attempt.getLogFilePath());
		// The log names the way each file took: "(AST)" for the parsed script, "(non-AST). Error:
		// " for the plain-text fallback.
		assertTrue(log.contains(CART_STEPS + " (AST)"));
		assertTrue(log.contains(ANCHORED_STEPS + " (non-AST). Error: "));
		assertTrue(log.contains("- Fix Cucumber Regex for 7.x"));
		assertTrue(log.contains("Dry run completed"));
		assertTrue(log.contains("==== Migration Stats ===="));
		// The backup holds the fixture's exact bytes, i.e. the file as it was before migration.
		assertArrayEquals(Files.readAllBytes(TestProjects.FIXTURES.resolve("ks10").resolve(CART_STEPS)),
				Files.readAllBytes(attempt.getBackupPath().resolve(CART_STEPS)));

		new MigrationController().revert(attempt, update -> {
		});
		// Reverting must restore each changed script exactly, not just equivalent text.
		for (String script : List.of(CART_STEPS, ANCHORED_STEPS, "Include/scripts/groovy/steps/Runner.groovy")) {
			assertArrayEquals(Files.readAllBytes(TestProjects.FIXTURES.resolve("ks10").resolve(script)),
					Files.readAllBytes(Path.of(project.getFolderLocation(), script)));
		}
		assertEquals(MigrationAttempt.Status.REVERTED, attempt.getStatus());
	}

	@Test
	void migrates9To11() throws Exception {
		ProjectEntity project = TestProjects.open("ks9");
		MigrationAttempt attempt = TestProjects.migrate(project, "9");
		assertEquals(MigrationAttempt.Status.APPLIED, attempt.getStatus());

		String capabilities = read(project, "Include/scripts/groovy/mobile/Capabilities.groovy");
		assertTrue(capabilities.contains("import jakarta.annotation.PostConstruct"));
		assertTrue(capabilities.contains("ChromeOptions caps = new ChromeOptions()"));
		assertTrue(capabilities.contains("caps.setPlatformName(\"Windows 10\")"));
		assertTrue(capabilities.contains("caps.setBrowserVersion(\"120\")"));
		assertTrue(capabilities.contains("caps.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.DISMISS_AND_NOTIFY)"));
		// a DesiredCapabilities that stays one keeps setCapability
		assertTrue(capabilities.contains("remote.setCapability(\"platform\", \"Android\")"));
		assertTrue(capabilities.contains("caps.setCapability(\"appium:automationName\", \"UiAutomator2\")"));
		assertTrue(capabilities.contains("Map<String, Object> cloudOptionsOfCaps = new HashMap<>()"));
		assertTrue(capabilities.contains("cloudOptionsOfCaps.put(\"build\", \"nightly\")"));
		assertTrue(capabilities.contains("ChromeDriverUtil.getChromeDriverPath()"));
		assertTrue(capabilities.contains("import org.openqa.selenium.chrome.ChromeOptions"));
		assertFalse(capabilities.contains("MobileCapabilityType"));

		String appKeywords = read(project, "Include/scripts/groovy/mobile/AppKeywords.groovy");
		assertTrue(appKeywords.contains("AppiumDriver driver = MobileDriverFactory.getDriver()"));
		assertTrue(appKeywords.contains("((InteractsWithApps) driver).activateApp(\"com.example.app\")"));
		assertTrue(appKeywords.contains("WebElement button = driver.findElement(By.xpath(\"//button\"))"));
		// The tab indentation checks show the rewritten lines keep the method body's indentation.
		assertTrue(appKeywords.contains("\t\twebDriver.get(\"https://example.com\")"));
		assertTrue(appKeywords.contains("\t\twebDriver.get(webDriver.getCurrentUrl())\n\t\treturn webDriver\n"));
		assertTrue(appKeywords.contains("\t\tWebDriver pageDriver = DriverFactory.getWebDriver()"));
		assertFalse(appKeywords.contains("SmartWaitWebDriver"));
		assertFalse(appKeywords.contains("MobileElement"));

		String gestures = read(project, "Include/scripts/groovy/mobile/Gestures.groovy");
		// One action gives Collections.singletonList; two actions give Arrays.asList with the
		// counter suffixes 0 and 1.
		assertTrue(gestures.contains("driver.perform(Collections.singletonList(sequenceOfSwipe0))"));
		assertTrue(gestures.contains("sequenceOfA0.addAction(fingerOfA0.createPointerMove(Duration.ofMillis(0), PointerInput.Origin.viewport(), 100, 600))"));
		assertTrue(gestures.contains("driver.perform(Arrays.asList(sequenceOfA0, sequenceOfB1))"));
		// the finger stays down from the long press through the drag
		assertTrue(gestures.contains("Duration.ofMillis(1000)))\n\t\tsequenceOfAction1.addAction(fingerOfAction1.createPointerMove("
				+ "Duration.ofMillis(Duration.ofSeconds(1).toMillis()), PointerInput.Origin.viewport(), 200, 200))"));
		// No TouchAction text may remain anywhere in the gestures script.
		assertFalse(gestures.contains("TouchAction"));
		assertTrue(gestures.contains("import org.openqa.selenium.interactions.PointerInput"));

		// the unparseable script takes the plain-text way
		String script = read(project, "Scripts/Web/Script1700000000001.groovy");
		assertTrue(script.contains("AppiumDriver driver = MobileDriverFactory.getDriver()"));
		assertTrue(script.contains("WebElement field = driver.findElement(By.id(\"username\"))"));
		// The trailing newlines make each import match as a whole line, not as the start of a
		// longer name.
		assertTrue(script.contains("import org.openqa.selenium.By\n") && script.contains("import io.appium.java_client.AppiumBy\n"));

		String properties = read(project, "settings/internal/com.evvania.katalon.core.mobile.android.properties");
		assertTrue(properties.contains("\"appium:automationName\" : \"UiAutomator2\""));
		assertTrue(properties.contains("\"platformName\" : \"Android\""));
		assertTrue(properties.contains("\"browserVersion\" : \"12\""));
		// Exactly one JSON properties file is counted as changed.
		assertEquals(1, attempt.getStats().getNumJsonPropertiesFileChanges());
	}

	@Test
	void migrates8To11WithBddListener() throws Exception {
		ProjectEntity project = TestProjects.open("ks8");
		MigrationAttempt attempt = TestProjects.migrate(project, "8");

		String listener = read(project, LISTENER);
		assertTrue(listener.contains("import com.evvania.katalon.core.cucumber.keyword.internal.CucumberGlueGenerator"));
		// The added call is indented with eight spaces, while the closing brace keeps its tab.
		assertTrue(listener.contains("println testCaseContext.getTestCaseId()\n        CucumberGlueGenerator.addDefaultPackages()\n\t}"));
		String steps = read(project, "Include/scripts/groovy/steps/LoginSteps.groovy");
		assertTrue(steps.contains("@Given(\"I open the {} page\")"));
		assertTrue(steps.contains("WebElement element = null"));
		assertFalse(Files.exists(Path.of(project.getFolderLocation(), "Test Listeners/BddTestListener.groovy")));
		// a listener both the per-file and the scanning recipe change is backed up as it was
		String mobileListener = read(project, MOBILE_LISTENER);
		assertTrue(mobileListener.contains("WebElement lastElement = null\n        CucumberGlueGenerator.addDefaultPackages()"));
		// Though two recipes change this listener, the backup still equals the fixture bytes.
		assertArrayEquals(Files.readAllBytes(TestProjects.FIXTURES.resolve("ks8").resolve(MOBILE_LISTENER)),
				Files.readAllBytes(attempt.getBackupPath().resolve(MOBILE_LISTENER)));
	}

	@Test
	void bddListenerIsCreatedOnlyForProjectsWithFeatureFiles() throws Exception {
		// Each open gives an independent copy, so deletions in one project do not reach the other.
		ProjectEntity withoutListener = TestProjects.open("ks8");
		// With both listeners deleted, a BddTestListener holding the glue call is created instead.
		Files.delete(Path.of(withoutListener.getFolderLocation(), LISTENER));
		Files.delete(Path.of(withoutListener.getFolderLocation(), MOBILE_LISTENER));
		TestProjects.migrate(withoutListener, "8");
		assertTrue(read(withoutListener, "Test Listeners/BddTestListener.groovy").contains("CucumberGlueGenerator.addDefaultPackages()"));

		ProjectEntity withoutFeatures = TestProjects.open("ks8");
		// Without the feature file, the common listener must stay exactly as in the fixture.
		Files.delete(Path.of(withoutFeatures.getFolderLocation(), "Include/features/Login.feature"));
		TestProjects.migrate(withoutFeatures, "8");
		assertEquals(Files.readString(TestProjects.FIXTURES.resolve("ks8").resolve(LISTENER)), read(withoutFeatures, LISTENER));
	}
}
