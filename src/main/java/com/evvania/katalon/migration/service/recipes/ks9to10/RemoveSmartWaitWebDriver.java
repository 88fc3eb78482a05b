package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.HashMap;
import java.util.Map;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeTree;

/**
 * {@link Recipe} implementation that replaces SmartWaitWebDriver with the standard WebDriver.
 * <p>
 * This recipe automatically migrates SmartWaitWebDriver usage by:
 * <ul>
 *     <li>Detecting variable declarations using {@code SmartWaitWebDriver} class</li>
 *     <li>Extracting the variable name and association to standard WebDriver</li>
 *     <li>Removing SmartWaitWebDriver declarations and upgrading methods to use the standard WebDriver (an
 *     example of this: {@code SmartWaitWebDriver smartWaitWebDriver = new SmartWaitWebDriver(webDriver)}
 *     - {@code smartWaitWebDriver.method()} would be transformed to {@code webDriver.method()}.</li>
 * </ul>
 */
public class RemoveSmartWaitWebDriver extends Recipe {

	@Override
	public String getDisplayName() {
		return "Remove SmartWaitWebDriver";
	}

	@Override
	public String getDescription() {
		return "Replaces SmartWaitWebDriver with standard WebDriver";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new GroovyVisitor<ExecutionContext>() {

			// Map SmartWaitWebDriver var names to standard driver var names
			// e.g: SmartWaitWebDriver smartWaitWebDriver = new SmartWaitWebDriver(webDriver)
			// => Entry: <smartWaitWebDriver, webDriver>
			private final Map<String, String> smartWaitDriverToStandardDriver = new HashMap<>();

			@Override
			public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations declarations,
					ExecutionContext ctx) {
				// Check if this is a SmartWaitWebDriver variable declaration with a single variable
				if (declarations.getTypeExpression() != null
						&& declarations.getTypeExpression().toString().contains("SmartWaitWebDriver")
						&& declarations.getVariables().size() == 1) {

					// Take the variable as there is only one
					J.VariableDeclarations.NamedVariable namedVar = declarations.getVariables().get(0);
					String smartWaitVarName = namedVar.getSimpleName();

					// Extract the argument name to map later
					// e.g: new SmartWaitWebDriver(argName)
					// => entry: <:smartWaitVarName, :argName>
					if (namedVar.getInitializer() instanceof J.NewClass newClass && newClass.getArguments() != null
							&& !newClass.getArguments().isEmpty()) {
						// The first argument is used as printed source text, so for new
						// SmartWaitWebDriver(webDriver) the entry is <smartWaitWebDriver,
						// webDriver>.
						String standardDriverVarName = newClass.getArguments().get(0).toString();
						smartWaitDriverToStandardDriver.put(smartWaitVarName, standardDriverVarName);
					} else {
						// With no driver to map to, the variable stays, declared as the standard
						// WebDriver
						doAfterVisit(new AddImport<>("org.openqa.selenium.WebDriver", null, false));
						return ((J.VariableDeclarations) super.visitVariableDeclarations(declarations, ctx)).withTypeExpression(
								TypeTree.build("WebDriver").withPrefix(declarations.getTypeExpression().getPrefix()));
					}

					// Remove the declaration (return null)
					return null;
				}

				return (J.VariableDeclarations) super.visitVariableDeclarations(declarations, ctx);
			}

			@Override
			public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
				// Check for method calls with Smart wait variable
				if (method.getSelect() instanceof J.Identifier identifier) {
					String smartWaitVarName = identifier.getSimpleName();
					if (smartWaitDriverToStandardDriver.containsKey(smartWaitVarName)) {
						// The receiver is replaced after visiting this call's children, so nested
						// calls inside its arguments are renamed too.
						return ((J.MethodInvocation) super.visitMethodInvocation(method, ctx)).withSelect(
								identifier.withSimpleName(smartWaitDriverToStandardDriver.get(smartWaitVarName)));
					}
				}

				return (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
			}

			@Override
			public J visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
				// Any other use of the variable, such as an argument, an assigned or a returned
				// value, is renamed as well
				if (smartWaitDriverToStandardDriver.containsKey(identifier.getSimpleName())
						&& AstRecipeHelper.doesVariableTypeContain(identifier, "SmartWaitWebDriver")) {
					return identifier.withSimpleName(smartWaitDriverToStandardDriver.get(identifier.getSimpleName()));
				}
				return super.visitIdentifier(identifier, ctx);
			}

			@Override
			public J.Import visitImport(J.Import import_, ExecutionContext ctx) {
				// Remove SmartWaitWebDriver imports as they are no longer needed
				if (import_.getTypeName().equals("com.evvania.katalon.core.webui.driver.SmartWaitWebDriver")) {
					return null;
				}

				return (J.Import) super.visitImport(import_, ctx);
			}
		};
	}
}
