/*
 * Maps a source and target version string to a MigrationPlan with four recipe slots: Groovy AST,
 * Groovy plain text, JSON properties and, for a start of 8 only, a scanning recipe. Every
 * supported pair ends at 11. Each plan chains the per-step Plan classes in ascending version order
 * and wraps each slot's recipes in one CompositeRecipe. Any other pair yields null.
 */
package com.evvania.katalon.migration.service;

import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.service.plans.Plan10To11;
import com.evvania.katalon.migration.service.plans.Plan8To9;
import com.evvania.katalon.migration.service.plans.Plan9To10;
import com.evvania.katalon.migration.service.recipes.ks8to10.AddBDDTestListener;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.openrewrite.Recipe;
import org.openrewrite.config.CompositeRecipe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationPlanManager {
	
	private Logger logger = LoggerFactory.getLogger(MigrationPlanManager.class);

    /**
     * Matching uses exact string equality, so "10.0" or " 10" find no plan, and null arguments
     * fail every comparison.
     */
    public MigrationPlan resolve(String fromVersion, String toVersion) {
    	MigrationPlan migrationPlan = new MigrationPlan();
    	migrationPlan.setFromVersion(fromVersion);
    	migrationPlan.setToVersion(toVersion);
    	
    	// plan from ks10
        if ("10".equals(fromVersion) && "11".equals(toVersion)) {
        	migrationPlan.setName("Migration from Katalon Studio 10 to 11");
        	migrationPlan.setGroovyAstRecipe(compositeRecipes(List.of(Plan10To11.groovyAstRecipes())));
        	migrationPlan.setGroovyNonAstRecipe(compositeRecipes(List.of(Plan10To11.nonAstRecipes())));
        	// No step from 10 supplies JSON recipes, so the slot gets an empty composite instead
        	// of being left unset.
        	migrationPlan.setJsonPropertiesRecipe(compositeRecipes(List.of()));
        	migrationPlan.setDocumentationLink("https://docs.example/get-started/workspace-settings/migrate-from-10.x-to-11.0.0");
            
            return migrationPlan;
        }  
        // plan from ks9
        else if ("9".equals(fromVersion) && "11".equals(toVersion)) {
        	migrationPlan.setName("Migration from Katalon Studio 9 to 11");
        	// Step lists are joined in version order, 9-to-10 before 10-to-11. A CompositeRecipe
        	// runs its recipes in list order, so later steps see code the earlier ones have
        	// already rewritten.
        	migrationPlan.setGroovyAstRecipe(compositeRecipes(List.of(
					Plan9To10.groovyAstRecipes(),
					Plan10To11.groovyAstRecipes()
       		)));
        	
        	migrationPlan.setGroovyNonAstRecipe(compositeRecipes(List.of(
					Plan9To10.nonAstRecipes(),
					Plan10To11.nonAstRecipes()
       		)));
        	
        	// Only Plan9To10 defines JSON properties recipes, so starts 8 and 9 fill this slot
        	// with the same single step.
        	migrationPlan.setJsonPropertiesRecipe(compositeRecipes(List.of(
					Plan9To10.jsonPropsRecipes()
       		)));
        	
        	migrationPlan.setDocumentationLink("https://docs.example/get-started/workspace-settings/migrate-from-9.x-to-11.0.0");
            
            return migrationPlan;
        } 
        // plan from ks8
        else if ("8".equals(fromVersion) && "11".equals(toVersion)) {
        	migrationPlan.setName("Migration from Katalon Studio 8 to 11");
        	// Plan8To9 contributes empty lists. This gives the 10 or 11 Plan9To10 AST recipes (11
        	// when the Jakarta recipe loads), then the 8 from Plan10To11, for 18 or 19 in total.
        	migrationPlan.setGroovyAstRecipe(compositeRecipes(List.of(
        			Plan8To9.groovyAstRecipes(),
					Plan9To10.groovyAstRecipes(),
					Plan10To11.groovyAstRecipes()
       		)));
        	
        	migrationPlan.setGroovyNonAstRecipe(compositeRecipes(List.of(
        			Plan8To9.nonAstRecipes(),
					Plan9To10.nonAstRecipes(),
					Plan10To11.nonAstRecipes()
       		)));
        	
        	migrationPlan.setJsonPropertiesRecipe(compositeRecipes(List.of(
					Plan9To10.jsonPropsRecipes()
       		)));
        	
        	// Only this path sets the scanning recipe; the other plans leave it at whatever
        	// MigrationPlan holds by default.
        	migrationPlan.setScanningRecipe(new AddBDDTestListener());
        	
        	migrationPlan.setDocumentationLink("https://docs.example/get-started/workspace-settings/migrate-from-8.x-to-11.x");
            
            return migrationPlan;
        }  

        // Reached for every unsupported pair, so callers must handle a null plan.
        return null;
    }
    
    /**
     * Flattens the step lists in order into one list. An empty outer list, or only empty inner
     * lists, gives a composite with no child recipes.
     */
    private Recipe compositeRecipes(List<List<Recipe>> listOfRecipes) {
    	List<Recipe> allRecipes = listOfRecipes.stream().flatMap(Collection::stream).collect(Collectors.toList());
    	return new CompositeRecipe(allRecipes);
    }
}
