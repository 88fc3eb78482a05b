/*
 * Rewrites Appium driver types in Groovy trees. A parameterized driver type whose base name is
 * listed in AppiumConstants.APPIUM_DRIVER_CLASS_SIMPLE_NAMES becomes the bare AppiumDriver.
 * MobileDriver used as a declared variable type or as a cast type is renamed to AppiumDriver. Each
 * rewrite queues an AppiumDriver import, and the unit visit removes the MobileDriver import once
 * the rest of the unit has been visited.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.model.AppiumConstants;
import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.RemoveImport;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeTree;

/**
 * {@link Recipe} that replaces {@code AndroidDriver<?>}, {@code IOSDriver<?>} and {@code AppiumDriver<?>}
 * with {@code AppiumDriver}, and {@code MobileDriver} with {@code AppiumDriver}.
 */
public class ReplaceGenericAppiumDriver extends Recipe {

	@Override
	public String getDisplayName() {
		return "Migrate to AppiumDriver";
	}

	@Override
	public String getDescription() {
		return "Replaces AndroidDriver<?>, iOSDriver<?>, and AppiumDriver<?> with AppiumDriver.";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new GroovyVisitor<>() {

			@Override
			public J visitParameterizedType(J.ParameterizedType parameterizedType, ExecutionContext ctx) {
				// The super call comes first, so type arguments nested inside are rewritten before
				// this node is replaced.
				J visited = super.visitParameterizedType(parameterizedType, ctx);
				if (visited instanceof J.ParameterizedType paramType) {
					// Example: if AndroidDriver is listed, AndroidDriver<WebElement> becomes the
					// identifier AppiumDriver and its type arguments are dropped. Null means the
					// base is not listed or is not a plain name.
					J.Identifier noGenericAppiumDriver = removeParameterizedTypeOfDriver(paramType);
					if (noGenericAppiumDriver != null) {
						doAfterVisit(new AddImport("io.appium.java_client.AppiumDriver", null, false));
						return noGenericAppiumDriver;
					}
				}
				return visited;
			}

			@Override
			public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
				G.CompilationUnit visitedCu = (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);
				Set<String> importsToRemove = Set.of("io.appium.java_client.MobileDriver");

				// Only removal is requested here; the MobileDriver import is handed to the helper
				// for every unit.
				return AstRecipeHelper.updateImports(visitedCu, Set.of(), importsToRemove);
			}

			@Override
			public J visitVariableDeclarations(J.VariableDeclarations multiVar, ExecutionContext ctx) {
				J.VariableDeclarations updated = (J.VariableDeclarations) super.visitVariableDeclarations(multiVar, ctx);

				// Replace type MobileDriver with AppiumDriver and update imports
				if (updated.getTypeExpression() instanceof J.Identifier typeId) {
					// Only a plain identifier type is matched, so a fully qualified type, which is
					// not a J.Identifier, is left alone; withSimpleName keeps the identifier's
					// prefix and its other fields.
					if ("MobileDriver".equals(typeId.getSimpleName())) {
						J.Identifier newType = typeId.withSimpleName("AppiumDriver");
						updated = updated.withTypeExpression(newType);
						doAfterVisit(new AddImport("io.appium.java_client.AppiumDriver", null, false));
						doAfterVisit(new RemoveImport("io.appium.java_client.MobileDriver"));
					}
				}
				return updated;
			}

			@Override
			public J visitTypeCast(J.TypeCast typeCast, ExecutionContext ctx) {
				J.TypeCast updatedCast = (J.TypeCast) super.visitTypeCast(typeCast, ctx);

				// Replace MobileDriver cast (e.g., (MobileDriver) driver) and update imports
				J.ControlParentheses<TypeTree> typeInParens = updatedCast.getClazz();
				// Applies the same rename as for declarations to the type inside a cast's
				// parentheses, so (MobileDriver) driver becomes (AppiumDriver) driver.
				if (typeInParens.getTree() instanceof J.Identifier typeId) {
					if ("MobileDriver".equals(typeId.getSimpleName())) {
						J.Identifier newType = typeId.withSimpleName("AppiumDriver");
						updatedCast = updatedCast.withClazz(typeInParens.withTree(newType));
						doAfterVisit(new AddImport("io.appium.java_client.AppiumDriver", null, false));
						doAfterVisit(new RemoveImport("io.appium.java_client.MobileDriver"));
					}
				}

				return updatedCast;
			}

			private J.Identifier removeParameterizedTypeOfDriver(J.ParameterizedType paramType) {
				if (paramType.getClazz() instanceof J.Identifier identifier && AppiumConstants.APPIUM_DRIVER_CLASS_SIMPLE_NAMES
						.contains(identifier.getSimpleName())) {
					// The prefix is taken from the whole parameterized type, so the spacing before
					// it survives the replacement.
					return identifier.withSimpleName("AppiumDriver").withPrefix(paramType.getPrefix());
				}
				return null;
			}
		};
	}
}
