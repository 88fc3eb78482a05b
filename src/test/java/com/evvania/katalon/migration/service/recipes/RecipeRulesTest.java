/*
 * Checks single migration rules without a project: the converter from regular-expression step text
 * to Cucumber expressions, the line-based text helpers, the capability-key recipe on a properties
 * file held as plain text, and the multi-touch recipe on a parsed Groovy script. Recipes run
 * through the run helper, which turns "no change" into null, so a test can assert that a file is
 * left alone.
 */
package com.evvania.katalon.migration.service.recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.migration.service.PlainTextRecipeHelper;
import com.evvania.katalon.migration.service.recipes.ks10to11.CucumberRegexTransformer;
import com.evvania.katalon.migration.service.recipes.ks9to10.DesiredCapsWithW3CPrefix;
import com.evvania.katalon.migration.service.recipes.ks9to10.touchaction.MultiTouchActionToPointerInput;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.text.PlainText;

class RecipeRulesTest {

	@Test
	void regexStepsBecomeCucumberExpressions() {
		// Worked examples for transform: each digit group, written as (\d+), as the doubly escaped
		// form from Groovy source, or as [0-9]+, becomes {int}, and a trailing $ with no leading ^
		// is dropped.
		assertEquals("I have {int} cukes", CucumberRegexTransformer.transform("I have (\\d+) cukes", '"'));
		assertEquals("I have {int} cukes", CucumberRegexTransformer.transform("I have (\\\\d+) cukes", '"'));
		assertEquals("I have {int} cukes", CucumberRegexTransformer.transform("I have ([0-9]+) cukes$", '"'));
		// Any other capture group, such as (.*) or (\w+), becomes the anonymous {}.
		assertEquals("I pick {} and {}", CucumberRegexTransformer.transform("I pick (.*) and (\\w+)", '\''));
		assertEquals("I see \\\"{}\\\"", CucumberRegexTransformer.transform("I see \"([^\"]*)\"", '"'));
		assertEquals("it\\'s {}", CucumberRegexTransformer.transform("it's ([^']*)", '\''));
		// anchored patterns are meant as regular expressions and stay
		assertEquals("^I have (\\d+) cukes$", CucumberRegexTransformer.transform("^I have (\\d+) cukes$", '"'));
		// With no group to convert, the text stays as written, and its quotes are not escaped
		// either.
		assertEquals("I have \"3\" cukes", CucumberRegexTransformer.transform("I have \"3\" cukes", '"'));
	}

	@Test
	void plainTextHelpersTouchOnlyWhatTheyName() {
		String script = "package steps\n\nimport cucumber.api.java.en.Given\n\nprintln 'cucumber.api.java'\n";
		// replacePackage rewrites the import but leaves the same package name inside the string
		// literal.
		assertEquals("package steps\n\nimport io.cucumber.java.en.Given\n\nprintln 'cucumber.api.java'\n",
				PlainTextRecipeHelper.replacePackage(script, "cucumber.api.java", "io.cucumber.java"));
		// The new import goes after the package line, followed by a blank line.
		assertEquals("package steps\n\nimport org.openqa.selenium.By\n\nimport cucumber.api.java.en.Given\n\nprintln 'cucumber.api.java'\n",
				PlainTextRecipeHelper.insertImportAfterPackageDeclaration(script, "import org.openqa.selenium.By"));
		// With no package line, the import is put first, followed by a single newline.
		assertEquals("import org.openqa.selenium.By\nprintln 1", PlainTextRecipeHelper.insertImportAfterPackageDeclaration("println 1", "import org.openqa.selenium.By"));
		// An import that is already present leaves the script unchanged.
		assertEquals(script, PlainTextRecipeHelper.insertImportAfterPackageDeclaration(script, "import cucumber.api.java.en.Given"));
		// removeImport drops the import's text but keeps its line break, so three blank lines
		// remain between package and code.
		assertEquals("package steps\n\n\n\nprintln 'cucumber.api.java'\n", PlainTextRecipeHelper.removeImport(script, "cucumber.api.java.en.Given"));
		// The type is renamed in code but not in its own import line.
		assertEquals("import io.appium.java_client.MobileElement\nWebElement e = driver.findElement(x)",
				PlainTextRecipeHelper.replaceTypeOutsideImports("import io.appium.java_client.MobileElement\nMobileElement e = driver.findElement(x)",
						"MobileElement", "WebElement"));
	}

	@Test
	void capabilityKeysGetW3CNamesAndAppiumPrefixes() {
		String sauce = "{\"REMOTE\":{\"remoteWebDriverUrl\":\"https://ondemand.saucelabs.com/wd/hub\",\"options\":{\"build\":\"1\"},"
				+ "\"version\":\"120\",\"platform\":\"Windows\",\"noReset\":true,\"lt:options\":{},\"browserName\":\"chrome\"}}";
		String migrated = run(new DesiredCapsWithW3CPrefix(), PlainText.builder().sourcePath(Path.of("a.properties")).text(sauce).build());
		// Passing the key as the message names which key is missing when this fails.
		for (String key : List.of("\"sauce:options\"", "\"browserVersion\"", "\"platformName\"", "\"appium:noReset\"", "\"lt:options\"", "\"browserName\"")) {
			assertTrue(migrated.contains(key), key);
		}
		String w3c = "{\"REMOTE\":{\"browserName\":\"chrome\",\"appium:noReset\":true}}";
		// Input that already uses W3C names gives no change, so run returns null.
		assertEquals(null, run(new DesiredCapsWithW3CPrefix(), PlainText.builder().sourcePath(Path.of("b.properties")).text(w3c).build()));
		// Text that is not JSON is also left untouched rather than failing.
		assertEquals(null, run(new DesiredCapsWithW3CPrefix(), PlainText.builder().sourcePath(Path.of("c.properties")).text("not json").build()));
	}

	@Test
	void multiTouchThatCannotBeParsedStaysAsWritten() {
		String script = "import io.appium.java_client.MultiTouchAction\n"
				+ "import io.appium.java_client.TouchAction\n"
				+ "MultiTouchAction multi = new MultiTouchAction(driver)\n"
				+ "multi.add(gestureFromElsewhere).perform()\n"
				+ "new TouchAction(driver).tap(PointOption.point(1, 2)).perform()\n";
		SourceFile source = GroovyParser.builder().build().parse(new InMemoryExecutionContext(), script).findFirst().get();
		// The gesture comes from a variable the recipe cannot follow, and the recipe leaves the
		// whole file unchanged.
		assertEquals(null, run(new MultiTouchActionToPointerInput(), source));
	}

	/** The recipe's output, or null when it changed nothing. */
	private static String run(Recipe recipe, SourceFile source) {
		// getAllResults lists only changed files, so an empty list means the recipe altered
		// nothing.
		List<Result> results = recipe.run(new InMemoryLargeSourceSet(List.of(source)), new InMemoryExecutionContext())
				.getChangeset().getAllResults();
		return results.isEmpty() ? null : results.get(0).getAfter().printAll();
	}
}
