package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.PlainTextRecipeHelper;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;

/**
 * {@link Recipe} implementation that replaces parameterized AndroidDriver, IOSDriver, AppiumDriver and
 * MobileDriver types with raw AppiumDriver in plain text, except in import statements.
 * This recipe works as a plain text fallback.
 */
public class ReplaceGenericAppiumDriverPlainText extends Recipe {

	@Override
	public String getDisplayName() {
		return "Plain text: Replace generic Appium/Android/iOS driver types";
	}

	@Override
	public String getDescription() {
		return "Replaces AndroidDriver<?>, IOSDriver<?>, and AppiumDriver<?> with AppiumDriver, except in import statements.";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new PlainTextVisitor<>() {
			@Override
			public PlainText visitText(PlainText text, ExecutionContext ctx) {
				String code = text.getText();
				String originalCode = code;
				// The lookbehind accepts exactly one whitespace character after "import". The type
				// arguments may hold one level of nested generics, like AppiumDriver<List<X>>.
				code = code.replaceAll("(?<!import\\s)(?:AndroidDriver|IOSDriver|AppiumDriver|MobileDriver)\\s*<(?:[^<>]|<[^<>]*>)+>",
						"AppiumDriver");

				// Add import if any generic driver type was replaced
				if (!code.equals(originalCode)) {
					code = PlainTextRecipeHelper.insertImportAfterPackageDeclaration(code,
							"import io.appium.java_client.AppiumDriver");
				}

				// Remove useless import
				code = PlainTextRecipeHelper.removeImport(code, "io.appium.java_client.MobileDriver");

				return text.withText(code);
			}
		};
	}
}
