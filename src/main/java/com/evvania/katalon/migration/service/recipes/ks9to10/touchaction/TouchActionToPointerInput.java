/*
 * Rewrites Groovy statements that end in a no-argument perform() call on an action chain into
 * generated PointerInput sequence code, using OpenRewrite. The visitor handles inner blocks first,
 * then each block and the compilation unit's top-level statements go through migrateStatements.
 * For each statement, findPerformCall locates the call and TouchActionHelper parses the chain.
 * Valid chains become freshly parsed statements, and consumed declarations are removed afterwards.
 * The visitor instance holds two shared fields: a change flag that decides whether top-level
 * statements are replaced and imports adjusted, and a counter that keeps generated names distinct.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10.touchaction;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;

public class TouchActionToPointerInput extends Recipe {
	@Override
	public String getDisplayName() {
		return "Migrate TouchAction chains to PointerInput sequences";
	}

	@Override
	public String getDescription() {
		return "Migrate TouchAction chains to PointerInput sequences";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new GroovyVisitor<ExecutionContext>() {
			// Set by any migration in any block or at top level; read only in
			// visitCompilationUnit.
			boolean hasChanges = false;
			// Appended to each generated name and incremented once per migrated chain, so two
			// chains rooted at "ta" yield "ta0" and "ta1".
			int actionVarCounter = 0;

			@Override
			public J visitBlock(J.Block block, ExecutionContext ctx) {
				// Process nested blocks first
				J.Block visitedBlock = (J.Block) super.visitBlock(block, ctx);
				// Runs after super has rewritten inner blocks, so nested chains are migrated
				// before this block's own statements.
				List<Statement> newStatements = migrateStatements(visitedBlock.getStatements(), visitedBlock, ctx);
				return visitedBlock.withStatements(newStatements);
			}

			@Override
			public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
				// Process nested blocks within the compilation unit first
				G.CompilationUnit visitedCu = (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);
				// Then process top-level statements
				List<Statement> newStatements = migrateStatements(visitedCu.getStatements(), visitedCu, ctx);
				// If nothing changed anywhere, the visited unit is returned without replacing its
				// statements or touching imports.
				if (hasChanges) {
					return TouchActionHelper.adjustImports(visitedCu.withStatements(newStatements));
				}
				return visitedCu;
			}

			// Returns a new list; statements with no perform call, or with a chain that is
			// invalid, lacks a driver or has no steps, are kept unchanged and in order.
			private List<Statement> migrateStatements(List<Statement> statements, J container, ExecutionContext ctx) {
				List<Statement> newStatementsPhase1 = new ArrayList<>();
				Set<String> touchActionVarsToRemove = new HashSet<>();

				// Phase 1: Find and process TouchAction chains
				for (Statement statement : statements) {
					// Handle both 'return' and non-'return' statements
					J.MethodInvocation performCall = null;
					if (statement instanceof J.Return) {
						Expression expression = ((J.Return) statement).getExpression();
						// Only returned expressions that are also statements, such as method
						// invocations, are searched; any other return is kept as is.
						if (expression instanceof Statement) {
							 performCall = findPerformCall((Statement)expression, ctx);
						}
					} else {
						 performCall = findPerformCall(statement, ctx);
					}

					if (performCall == null) {
						newStatementsPhase1.add(statement);
						continue;
					}

					TouchActionHelper.ChainParseResult chain = TouchActionHelper.parseActionChainFromPerformCall(performCall, container, ctx);

					if (!chain.valid || chain.driverVar == null || chain.actionSteps.isEmpty()) {
						newStatementsPhase1.add(statement);
						continue;
					}

					// Chain is valid, proceed with migration
					String actionVarName = extractActionVariableName(statement, performCall);
					if (!actionVarName.isEmpty()) {
						touchActionVarsToRemove.add(actionVarName);
					}

					List<Statement> performStatements = buildNewStatements(chain.driverVar, chain.actionSteps, statement, performCall);
					newStatementsPhase1.addAll(performStatements);
					hasChanges = true;
				}

				// Phase 2: Remove original TouchAction declarations and standalone calls
				return TouchActionHelper.removeConsumedStatements(newStatementsPhase1, touchActionVarsToRemove);
			}

			// Matches either a bare perform() statement or a single-variable declaration whose
			// initializer contains perform() somewhere in its invocation tree; anything else
			// yields null.
			private J.MethodInvocation findPerformCall(Statement s, ExecutionContext ctx) {
				if (s instanceof J.MethodInvocation) {
					J.MethodInvocation mi = (J.MethodInvocation) s;
					if ("perform".equals(mi.getSimpleName()) && AstRecipeHelper.hasNoRealArguments(mi.getArguments())) {
						return mi;
					}
				}

				if (s instanceof J.VariableDeclarations) {
					J.VariableDeclarations varDecl = (J.VariableDeclarations) s;
					if (varDecl.getVariables().size() == 1) {
						Expression initializer = varDecl.getVariables().get(0).getInitializer();
						if (initializer instanceof J.MethodInvocation) {
							J.MethodInvocation initializerEnd = (J.MethodInvocation) initializer;
							// A one-element array lets the anonymous visitor report its match,
							// since captured locals must be effectively final.
							J.MethodInvocation[] foundPerform = new J.MethodInvocation[1];
							new GroovyVisitor<ExecutionContext>() {
								@Override
								public J visitMethodInvocation(J.MethodInvocation m, ExecutionContext ec) {
									if ("perform".equals(m.getSimpleName()) && AstRecipeHelper.hasNoRealArguments(m.getArguments())) {
										foundPerform[0] = m;
										// Returning without calling super stops descent into this
										// call's receiver and arguments.
										return m;
									}
									return super.visitMethodInvocation(m, ec);
								}
							}.visit(initializerEnd, ctx);
							return foundPerform[0];
						}
					}
				}
				return null;
			}

			// For a declaration `def r = ...` this gives "r". Otherwise it walks receivers, so
			// `ta.press(p).release().perform()` gives "ta". It gives "" when the root is not an
			// identifier, for example a `new` expression.
			private String extractActionVariableName(Statement originalStatement, J.MethodInvocation methodCall) {
				if (originalStatement instanceof J.VariableDeclarations) {
					J.VariableDeclarations varDecl = (J.VariableDeclarations) originalStatement;
					if (!varDecl.getVariables().isEmpty()) {
						return varDecl.getVariables().get(0).getSimpleName();
					}
				}
				
				// Trace back to find the root identifier in method chains
				Expression currentSelect = methodCall.getSelect();
				while(currentSelect != null) {
					if (currentSelect instanceof J.Identifier) {
						return ((J.Identifier)currentSelect).getSimpleName();
					} else if (currentSelect instanceof J.MethodInvocation) {
						currentSelect = ((J.MethodInvocation)currentSelect).getSelect();
					} else {
						break;
					}
				}
				return ""; // Default if no variable name found
			}

			private List<Statement> buildNewStatements(String driverVariableName,
													   List<TouchActionHelper.ActionStep> actionSteps,
													   Statement originalStatement,
													   J.MethodInvocation performCall) {
				// Make variable names unique with a counter
				String actionVarName = extractActionVariableName(originalStatement, performCall);
				 if (actionVarName.isEmpty()) {
					 actionVarName = "action"; // a fallback
				 }
				// With "ta" and counter 0 this gives "ta0", then "fingerOfTa0" and "sequenceOfTa0"
				// below.
				actionVarName = actionVarName + actionVarCounter++; // Increment for next use

				// Ensure names are valid if derived empty
				if (actionVarName.isEmpty()) {
					actionVarName = "action";
				}

				String fingerVarName = "fingerOf" + StringUtils.capitalize(actionVarName);
				String sequenceVarName = "sequenceOf" + StringUtils.capitalize(actionVarName);

				// --- Build the final Groovy code string and parse it back into statements ---
				String setup = TouchActionHelper.buildSequenceStatement(fingerVarName, sequenceVarName, actionSteps);
				// With driver variable "driver" this yields
				// `driver.perform(Collections.singletonList(sequenceOfTa0));`.
				String finalPerformCallString = driverVariableName + ".perform(Collections.singletonList(" + sequenceVarName + "));";

				String finalCode = setup + finalPerformCallString; // Combine setup and final call
				// Parsing the generated text with the original statement's prefix keeps its
				// leading whitespace for the first new statement.
				return AstRecipeHelper.buildStatementsFromGroovyCode(finalCode, originalStatement.getPrefix());
			}
		};
	}
}
