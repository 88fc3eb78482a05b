/*
 * Supplies the 8-to-9 step's recipe lists; both are empty, so the step adds nothing.
 */
package com.evvania.katalon.migration.service.plans;

import java.util.List;

import org.openrewrite.Recipe;

public class Plan8To9 {
	
	public static List<Recipe> groovyAstRecipes() {
		return List.of();
	}
	
	public static List<Recipe> nonAstRecipes() {
		return List.of();
	}
}
