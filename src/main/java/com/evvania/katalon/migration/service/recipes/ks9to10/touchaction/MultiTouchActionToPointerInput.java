/*
 * Rewrites multi-touch gestures into W3C pointer sequences. The visitor visits nested blocks
 * first, then gives each block's statement list, and the script's top-level list, to
 * migrateStatements. Phase one replaces each matching perform() with generated Groovy statements
 * and records the action and multi-touch variables it consumed. Phase two drops those variables'
 * declarations and calls. hasChanges and actionVarCounter live on the visitor and are shared by
 * every block of the file, so the import adjustment at the compilation unit covers changes made at
 * any depth.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10.touchaction;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Rewrites new MultiTouchAction(driver).add(a).add(b).perform() into one finger and Sequence per
 * added TouchAction, performed together through driver.perform(Arrays.asList(...)).
 */
public class MultiTouchActionToPointerInput extends Recipe {
	@Override
	public String getDisplayName() {
		return "Migrate MultiTouchAction to PointerInput sequences";
	}

	@Override
	public String getDescription() {
		return "Migrate MultiTouchAction with its TouchAction chains to PointerInput sequences performed together";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return new GroovyVisitor<ExecutionContext>() {
			// Set by any block of the file; read once, after super.visitCompilationUnit has
			// visited every nested block.
			boolean hasChanges = false;
			// Numbers the generated variables per visitor, e.g. actions a then b give sequenceOfA0
			// and sequenceOfB1, so names never clash within a file.
			int actionVarCounter = 0;

			@Override
			public J visitBlock(J.Block block, ExecutionContext ctx) {
				// Children are visited first, so inner blocks are already migrated when this level
				// is rewritten.
				J.Block visitedBlock = (J.Block) super.visitBlock(block, ctx);
				return visitedBlock.withStatements(migrateStatements(visitedBlock.getStatements(), visitedBlock, ctx));
			}

			@Override
			public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
				G.CompilationUnit visitedCu = (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);
				// Top-level script statements sit in no block, so visitBlock never sees them and
				// they are migrated here.
				List<Statement> newStatements = migrateStatements(visitedCu.getStatements(), visitedCu, ctx);
				if (hasChanges) {
					// Imports are touched only when something was migrated; otherwise the visited
					// unit is returned as is.
					return TouchActionHelper.adjustImports(visitedCu.withStatements(newStatements));
				}
				return visitedCu;
			}

			// Runs in two phases because a consumed variable's declaration may come before the
			// perform() call that consumes it, so removal can only start once every call in the
			// list has been handled.
			private List<Statement> migrateStatements(List<Statement> statements, J container, ExecutionContext ctx) {
				List<Statement> newStatementsPhase1 = new ArrayList<>();
				Set<String> varsToRemove = new HashSet<>();

				// Phase 1: replace each multi-touch perform() whose every added action parses
				for (Statement statement : statements) {
					List<Statement> performStatements = migratePerformCall(statement, statements, container, ctx,
							varsToRemove);
					if (performStatements == null) {
						newStatementsPhase1.add(statement);
					} else {
						newStatementsPhase1.addAll(performStatements);
						hasChanges = true;
					}
				}

				// Phase 2: drop the consumed declarations and the standalone calls on them
				return TouchActionHelper.removeConsumedStatements(newStatementsPhase1, varsToRemove);
			}

			/**
			 * The statements replacing a multi-touch perform(), or null when the statement is not
			 * one or anything in it cannot be parsed.
			 */
			private List<Statement> migratePerformCall(Statement statement, List<Statement> statements, J container,
					ExecutionContext ctx, Set<String> varsToRemove) {
				// The last statement of a Groovy method is an implicit return of its expression
				Statement call = statement instanceof J.Return r && r.getExpression() instanceof Statement s ? s : statement;
				// Only an argument-less perform() qualifies; driver.perform(list) and other calls
				// pass through.
				if (!(call instanceof J.MethodInvocation performCall) || !"perform".equals(performCall.getSimpleName())
						|| !AstRecipeHelper.hasNoRealArguments(performCall.getArguments())) {
					return null;
				}

				// Walk back from perform() through the add(x) calls to the multi-touch action
				List<String> actionVars = new ArrayList<>();
				// For new MultiTouchAction(driver).add(a).add(b).perform() the walk collects b
				// then a, and the reversal gives [a, b]. An add whose argument is not a plain
				// variable stops the walk, leaving an add call as select, so the statement is left
				// unchanged.
				Expression select = performCall.getSelect();
				while (select instanceof J.MethodInvocation add && "add".equals(add.getSimpleName())
						&& add.getArguments().size() == 1 && add.getArguments().get(0) instanceof J.Identifier actionId) {
					actionVars.add(actionId.getSimpleName());
					select = add.getSelect();
				}
				Collections.reverse(actionVars);

				String multiTouchVar = null;
				J.NewClass multiTouchNewClass = null;
				if (select instanceof J.NewClass newClass) {
					multiTouchNewClass = newClass;
				} else if (select instanceof J.Identifier id && AstRecipeHelper.doesVariableTypeContain(id, "MultiTouchAction")) {
					multiTouchVar = id.getSimpleName();
					multiTouchNewClass = findMultiTouchInitializer(multiTouchVar, statements);
				}
				// The constructor must take exactly one argument, the driver, and at least one
				// action must have been added.
				if (multiTouchNewClass == null || !AstRecipeHelper.isNewClassEqual(multiTouchNewClass, "MultiTouchAction")
						|| multiTouchNewClass.getArguments().size() != 1 || actionVars.isEmpty()) {
					return null;
				}
				String driverVar = AstRecipeHelper.buildStringFromExpression(multiTouchNewClass.getArguments().get(0));

				StringBuilder code = new StringBuilder();
				List<String> sequenceVarNames = new ArrayList<>();
				for (String actionVar : actionVars) {
					TouchActionHelper.ChainParseResult chain = TouchActionHelper.parseActionChainFromActionVar(actionVar,
							container, ctx);
					// One unusable action leaves the whole perform() unchanged; varsToRemove is
					// filled only after this loop, so nothing is dropped either.
					if (!chain.valid || chain.actionSteps.isEmpty()) {
						return null;
					}
					// E.g. action "a" with counter 0 gives "A0", hence fingerOfA0 and
					// sequenceOfA0.
					String uniqueName = StringUtils.capitalize(chain.actionVar + actionVarCounter++);
					String sequenceVarName = "sequenceOf" + uniqueName;
					code.append(TouchActionHelper.buildSequenceStatement("fingerOf" + uniqueName, sequenceVarName,
							chain.actionSteps));
					sequenceVarNames.add(sequenceVarName);
				}
				// The driver expression is reused as written, and the sequences are listed in
				// add() order.
				code.append(driverVar + ".perform(Arrays.asList(" + String.join(", ", sequenceVarNames) + "));");

				varsToRemove.addAll(actionVars);
				if (multiTouchVar != null) {
					varsToRemove.add(multiTouchVar);
				}
				// The first generated statement takes the replaced statement's prefix, keeping its
				// indentation and any comment before it.
				return AstRecipeHelper.buildStatementsFromGroovyCode(code.toString(), statement.getPrefix());
			}

			// Only single-variable declarations directly in this list are searched; a declaration
			// in an enclosing block yields null, and the call is left unchanged.
			private J.NewClass findMultiTouchInitializer(String varName, List<Statement> statements) {
				for (Statement statement : statements) {
					if (statement instanceof J.VariableDeclarations vd && vd.getVariables().size() == 1
							&& varName.equals(vd.getVariables().get(0).getSimpleName())
							&& vd.getVariables().get(0).getInitializer() instanceof J.NewClass newClass) {
						return newClass;
					}
				}
				return null;
			}
		};
	}
}
