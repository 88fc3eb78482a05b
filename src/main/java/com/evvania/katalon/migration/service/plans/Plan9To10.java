/*
 * Lists the recipes for the 9-to-10 step. The AST list starts with OpenRewrite's Jakarta
 * migration, loaded by name from the runtime classpath, and continues with Appium and Selenium
 * rewrites. There is also a plain-text list and a JSON properties list for desired capabilities.
 * If the Jakarta recipe cannot be activated, the failure is logged and the recipe is left out, so
 * the AST list has 10 or 11 entries. Each call returns a new list.
 */
package com.evvania.katalon.migration.service.plans;

import com.evvania.katalon.migration.service.recipes.ks9to10.AddInteractsWithApps;
import com.evvania.katalon.migration.service.recipes.ks9to10.DesiredCapsToOptions;
import com.evvania.katalon.migration.service.recipes.ks9to10.DesiredCapsWithW3CPrefix;
import com.evvania.katalon.migration.service.recipes.ks9to10.FindElementBy;
import com.evvania.katalon.migration.service.recipes.ks9to10.FindElementByPlainText;
import com.evvania.katalon.migration.service.recipes.ks9to10.RemoveSmartWaitWebDriver;
import com.evvania.katalon.migration.service.recipes.ks9to10.ReplaceGenericAppiumDriver;
import com.evvania.katalon.migration.service.recipes.ks9to10.ReplaceGenericAppiumDriverPlainText;
import com.evvania.katalon.migration.service.recipes.ks9to10.ReplaceGetChromeDriverPath;
import com.evvania.katalon.migration.service.recipes.ks9to10.touchaction.MultiTouchActionToPointerInput;
import com.evvania.katalon.migration.service.recipes.ks9to10.touchaction.TouchActionToPointerInput;

import java.util.ArrayList;
import java.util.List;

import org.openrewrite.Recipe;
import org.openrewrite.config.Environment;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.RemoveUnusedImports;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Plan9To10 {
	/**
	 * Used only to report a failed recipe activation.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Plan9To10.class);
	
	public static List<Recipe> groovyAstRecipes() {
		List<Recipe> recipes = new ArrayList<>();
				
		// this recipe is from openrewrite framework, so use runtime environment
		Recipe jakartaRecipe = loadRecipeFromRuntimeEnvironment(
				"org.openrewrite.java.migrate.jakarta.JavaxMigrationToJakarta");
		// Null means activation failed and was already logged; the remaining recipes are still
		// added without it.
		if (jakartaRecipe != null)
			recipes.add(jakartaRecipe);
		
		// desiredCaps
		recipes.add(new DesiredCapsToOptions());
		
		// replace GenericAppiumDriver
		recipes.add(new ReplaceGenericAppiumDriver());
		
		// MobileElement -> WebElement
		recipes.add(new ChangeType("io.appium.java_client.MobileElement", "org.openqa.selenium.WebElement", null));
		
		recipes.add(new RemoveSmartWaitWebDriver());
		recipes.add(new AddInteractsWithApps());
		recipes.add(new ReplaceGetChromeDriverPath());
		recipes.add(new FindElementBy());
		
		// touch actions
		recipes.add(new MultiTouchActionToPointerInput());
		recipes.add(new TouchActionToPointerInput());
		
		// clean up
		recipes.add(new RemoveUnusedImports());
		
		
		return recipes;
	}
	
	/**
	 * Only the GenericAppiumDriver replacement and FindElementBy have plain-text counterparts
	 * here; the other AST recipes have none.
	 */
	public static List<Recipe> nonAstRecipes() {
		List<Recipe> recipes = new ArrayList<>();
		
		// replace GenericAppiumDriver
		recipes.add(new ReplaceGenericAppiumDriverPlainText());
		recipes.add(new FindElementByPlainText());
		
		
		return recipes;
	}
	
	
	/**
	 * Holds one recipe. MigrationPlanManager uses this list for both the 8 and the 9 starts.
	 */
	public static List<Recipe> jsonPropsRecipes() {
		List<Recipe> recipes = new ArrayList<>();
		
		// desired caps
		recipes.add(new DesiredCapsWithW3CPrefix());
				
		
		return recipes;
	}

	
	/**
	 * Builds a fresh Environment by scanning the runtime classpath on each call, and
	 * groovyAstRecipes makes one such call every time it runs. Only activation sits inside the
	 * try, so a failure while scanning or building reaches the caller. Any Throwable from
	 * activateRecipes, Errors included, is logged and turned into null.
	 */
	private static Recipe loadRecipeFromRuntimeEnvironment(String recipeName) {
		Environment environment = Environment.builder().scanRuntimeClasspath().build();

		try {
			return environment.activateRecipes(recipeName);
		} catch (Throwable e) {
			logger.error("Failed to load recipe: " + recipeName, e);
		}

		return null;
	}
}
