/*
 * Applies the same locator migration as a plain text fallback, editing the raw source with regular
 * expressions instead of a syntax tree. In one pass over the text it turns MobileElement types
 * into WebElement and adds that import, then drops four obsolete imports, then rewrites each
 * deprecated findElement*By* or findElements*By* call by pattern. Finally it adds the By and
 * AppiumBy imports when the result refers to them. The original text is kept so the method can
 * tell whether anything changed.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.PlainTextRecipeHelper;

import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;

/**
 * {@link Recipe} implementation that replaces deprecated findElement* methods
 * in plain text, as a fallback, and migrates MobileElement to WebElement.
 */
public class FindElementByPlainText extends Recipe {

	@Override
	public String getDisplayName() {
		return "Plain text: Replace deprecated findElement* methods with findElement(By.*) and findElements(By.*)";
	}

	@Override
	public String getDescription() {
		return "Plain text fallback: Replace deprecated findElement* methods with findElement(By.*) and findElements(By.*), and migrate MobileElement to WebElement.";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new PlainTextVisitor<>() {
			@Override
			public PlainText visitText(PlainText text, ExecutionContext ctx) {
				String code = text.getText();
				// Kept only for the final comparison, so a file with no changes returns the same
				// PlainText object.
				String originalCode = code;

				// Replace the MobileElement type outside of imports
				code = PlainTextRecipeHelper.replaceTypeOutsideImports(code, "MobileElement", "WebElement");

				// Add import for WebElement if it is used
				if (code.contains("WebElement")) {
					// This check runs after the MobileElement rename, so a file whose only
					// WebElement came from that rename still gets the import; it is a plain
					// substring test on the whole text.
					code = PlainTextRecipeHelper.insertImportAfterPackageDeclaration(code,
							"import org.openqa.selenium.WebElement");
				}

				// Remove useless imports
				List<String> importsToRemove = List.of("io.appium.java_client.MobileElement",
						"io.appium.java_client.android.AndroidElement", "io.appium.java_client.ios.IOSElement",
						"org.openqa.selenium.remote.server.handler.FindElements");
				// The imports are removed one at a time, and each removal works on the text left
				// by the one before it.
				for (String importToRemove : importsToRemove) {
					code = PlainTextRecipeHelper.removeImport(code, importToRemove);
				}

				// Handle deprecated findElement* and findElements* methods

				// Deprecated By-based methods

				// Replace deprecated find*ByXxx methods
				code = code.replaceAll("(\\w+)\\.findElementByXPath\\s*\\(([^()]*)\\)", "$1.findElement(By.xpath($2))");
				// Every pattern works the same way: (\w+) captures only the single word right
				// before the dot, and [^()]* captures argument text that holds no parentheses.
				// Example: driver.findElementById ("x") becomes driver.findElement(By.id("x")),
				// while driver.findElementById(getId()) is left as it is because its argument
				// holds parentheses.
				code = code.replaceAll("(\\w+)\\.findElementById\\s*\\(([^()]*)\\)", "$1.findElement(By.id($2))");
				code = code.replaceAll("(\\w+)\\.findElementByClassName\\s*\\(([^()]*)\\)",
						"$1.findElement(By.className($2))");
				code = code.replaceAll("(\\w+)\\.findElementByCssSelector\\s*\\(([^()]*)\\)",
						"$1.findElement(By.cssSelector($2))");
				code = code.replaceAll("(\\w+)\\.findElementByLinkText\\s*\\(([^()]*)\\)",
						"$1.findElement(By.linkText($2))");
				code = code.replaceAll("(\\w+)\\.findElementByName\\s*\\(([^()]*)\\)", "$1.findElement(By.name($2))");
				code = code.replaceAll("(\\w+)\\.findElementByPartialLinkText\\s*\\(([^()]*)\\)",
						"$1.findElement(By.partialLinkText($2))");
				code = code.replaceAll("(\\w+)\\.findElementByTagName\\s*\\(([^()]*)\\)",
						"$1.findElement(By.tagName($2))");

				// Replace deprecated findElements*By* methods
				code = code.replaceAll("(\\w+)\\.findElementsByXPath\\s*\\(([^()]*)\\)",
						"$1.findElements(By.xpath($2))");
				// Each pattern needs its own full method name followed by optional spaces and an
				// opening parenthesis, so the singular and plural forms never match each other's
				// calls.
				code = code.replaceAll("(\\w+)\\.findElementsById\\s*\\(([^()]*)\\)", "$1.findElements(By.id($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByClassName\\s*\\(([^()]*)\\)",
						"$1.findElements(By.className($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByCssSelector\\s*\\(([^()]*)\\)",
						"$1.findElements(By.cssSelector($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByLinkText\\s*\\(([^()]*)\\)",
						"$1.findElements(By.linkText($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByName\\s*\\(([^()]*)\\)",
						"$1.findElements(By.name($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByPartialLinkText\\s*\\(([^()]*)\\)",
						"$1.findElements(By.partialLinkText($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByTagName\\s*\\(([^()]*)\\)",
						"$1.findElements(By.tagName($2))");

				// Deprecated methods for AppiumDriver

				// Replace deprecated find*By* methods
				code = code.replaceAll("(\\w+)\\.findElementByAccessibilityId\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.accessibilityId($2))");
				code = code.replaceAll("(\\w+)\\.findElementByAndroidUIAutomator\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.androidUIAutomator($2))");
				code = code.replaceAll("(\\w+)\\.findElementByAndroidViewTag\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.androidViewTag($2))");
				code = code.replaceAll("(\\w+)\\.findElementByIosClassChain\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.iOSClassChain($2))");
				code = code.replaceAll("(\\w+)\\.findElementByIosNsPredicate\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.iOSNsPredicateString($2))");
				code = code.replaceAll("(\\w+)\\.findElementByImage\\s*\\(([^()]*)\\)",
						"$1.findElement(AppiumBy.image($2))");

				// Replace deprecated findElements*By* methods 
				code = code.replaceAll("(\\w+)\\.findElementsByAccessibilityId\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.accessibilityId($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByAndroidUIAutomator\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.androidUIAutomator($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByAndroidViewTag\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.androidViewTag($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByIosClassChain\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.iOSClassChain($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByIosNsPredicate\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.iOSNsPredicateString($2))");
				code = code.replaceAll("(\\w+)\\.findElementsByImage\\s*\\(([^()]*)\\)",
						"$1.findElements(AppiumBy.image($2))");

				// Add imports for By and AppiumBy if new elements use them
				if (code.contains("AppiumBy.")) {
					// Any occurrence of "AppiumBy." in the final text triggers the import, whether
					// it came from these rewrites or was already there.
					code = PlainTextRecipeHelper.insertImportAfterPackageDeclaration(code,
							"import io.appium.java_client.AppiumBy");
				}
				// (?s) lets .* span line breaks, and \b needs a non-word character before By. So
				// AppiumBy.image(...) alone does not match, but By.id(...) anywhere in the file
				// does.
				if (code.matches("(?s).*\\bBy\\..*")) {
					code = PlainTextRecipeHelper.insertImportAfterPackageDeclaration(code,
							"import org.openqa.selenium.By");
				}

				// Returning the original object when the text is unchanged signals that this file
				// had no edit.
				if (code.equals(originalCode)) {
					return text;
				}
				return text.withText(code);
			}
		};
	}
}
