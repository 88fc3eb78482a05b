/*
 * Lists the recipes for the 10-to-11 step, which move Cucumber code from the cucumber.api packages
 * to io.cucumber. One list works on parsed Groovy ASTs with OpenRewrite recipes; the other applies
 * the same mappings as plain text. Each call builds a new mutable list, and recipes sit in the
 * order they run.
 */
package com.evvania.katalon.migration.service.plans;

import com.evvania.katalon.migration.service.recipes.ks10to11.ChangePackagePlainText;
import com.evvania.katalon.migration.service.recipes.ks10to11.FixCucumberRegex;
import com.evvania.katalon.migration.service.recipes.ks10to11.FixCucumberRegexPlainText;

import java.util.ArrayList;
import java.util.List;

import org.openrewrite.Recipe;
import org.openrewrite.java.ChangePackage;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.RemoveUnusedImports;

public class Plan10To11 {

	/**
	 * The package moves pass true for recursive, so subpackages of cucumber.api.java and
	 * cucumber.api.junit move as well.
	 */
	public static List<Recipe> groovyAstRecipes() {
		List<Recipe> recipes = new ArrayList<>();

		// cucumber
		recipes.add(new ChangePackage("cucumber.api.java", "io.cucumber.java", true));
		recipes.add(new ChangePackage("cucumber.api.junit", "io.cucumber.junit", true));
		// CucumberOptions goes to io.cucumber.junit, while Scenario, After and Before go to
		// io.cucumber.java.
		recipes.add(
				new ChangeType("cucumber.api.CucumberOptions", "io.cucumber.junit.CucumberOptions", true));

		recipes.add(new ChangeType("cucumber.api.Scenario", "io.cucumber.java.Scenario", true));
		recipes.add(new ChangeType("cucumber.api.After", "io.cucumber.java.After", true));
		recipes.add(new ChangeType("cucumber.api.Before", "io.cucumber.java.Before", true));
		// The regex fix comes after the package and type changes. RemoveUnusedImports is last, so
		// it drops imports left unused by every earlier change.
		recipes.add(new FixCucumberRegex());
		
		// clean up
		recipes.add(new RemoveUnusedImports());
		
		return recipes;
	}
	
	/**
	 * Mirrors the AST mappings as text replacements, using ChangePackagePlainText for whole
	 * packages and single fully qualified types alike. This list has no import cleanup step.
	 */
	public static List<Recipe> nonAstRecipes() {
		List<Recipe> recipes = new ArrayList<>();
		
		recipes.add(new ChangePackagePlainText("cucumber.api.java", "io.cucumber.java"));
		recipes.add(new ChangePackagePlainText("cucumber.api.junit", "io.cucumber.junit"));
		recipes.add(new ChangePackagePlainText("cucumber.api.CucumberOptions", "io.cucumber.junit.CucumberOptions"));

		recipes.add(new ChangePackagePlainText("cucumber.api.Scenario", "io.cucumber.java.Scenario"));
		recipes.add(new ChangePackagePlainText("cucumber.api.After", "io.cucumber.java.After"));
		recipes.add(new ChangePackagePlainText("cucumber.api.Before", "io.cucumber.java.Before"));
		recipes.add(new FixCucumberRegexPlainText());
		
		
		return recipes;
	}

}
