package com.evvania.katalon.migration.service.recipes.ks9to10.touchaction;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Tree;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.Markers;

/**
 * Turns Appium TouchAction chains into Selenium W3C PointerInput and Sequence source text.
 */
public class TouchActionHelper {
    
    // Data structure to hold parsed action chain configuration
    public static class ChainParseResult {
        /**
         * Set only by the two parse methods; callers should check it before using driverVar or
         * actionSteps.
         */
        boolean valid;
        String driverVar; // e.g., "mobileDriver"
        String actionVar; // e.g. "touch"
        List<ActionStep> actionSteps = new ArrayList<>();
    }

    public enum ActionType {
        // TouchAction
        PRESS,
        MOVE_TO,
        WAIT_ACTION,
        RELEASE,
        LONG_PRESS,      
        // Shared
        TAP
    }

    // Each step we need before convert to Java code
    public static class ActionStep {
        /**
         * x and y are null for WAIT_ACTION and RELEASE; duration is set only for LONG_PRESS and
         * WAIT_ACTION, and may stay null.
         */
        ActionType type;
        Expression x; // from PointOption.point(x, y)
        Expression y;
        Expression duration; // from WaitOptions.waitOptions(...)

        ActionStep(ActionType type, Expression x, Expression y, Expression duration) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.duration = duration;
        }
    }

    /**
     * Returns null for any unknown method name or any argument shape not matched below, so callers
     * can skip such calls without failing.
     */
    public static ActionStep parseActionStep(J.MethodInvocation mi) {
        String name = mi.getSimpleName();
        ActionType type;
        switch (name) {
            case "moveTo":
                type = ActionType.MOVE_TO;
                break;
            case "waitAction":
                type = ActionType.WAIT_ACTION;
                break;
            case "tap":
                type = ActionType.TAP;
                break;
            case "press":
                type = ActionType.PRESS;
                break;
            case "longPress":
                type = ActionType.LONG_PRESS;
                break;
            case "release":
                type = ActionType.RELEASE;
                break;
            default:
                type = null;
                break;
        }
        if (type == null) {
            return null;
        }
        
        // Allow press, moveTo, tap and LongPress have argument taking the output of `PointOption.point(pX, pY)` 
        if ((type == ActionType.PRESS || type == ActionType.MOVE_TO || type == ActionType.TAP || type == ActionType.LONG_PRESS) && mi.getArguments().size() >= 1) {
            if (mi.getArguments().get(0) instanceof J.MethodInvocation) {
                // Check if this point is determined by PointOption method invocation
                J.MethodInvocation pointCall = (J.MethodInvocation) mi.getArguments().get(0);
                if ("point".equals(pointCall.getSimpleName()) && pointCall.getArguments().size() == 2) {
                    // PointOption.point(x, y) has 2 arguments
                    Expression x = pointCall.getArguments().get(0);
                    Expression y = pointCall.getArguments().get(1);
                    Expression duration = null;
                    if (type == ActionType.LONG_PRESS) {
                        // long press includes duration specifying press duration
                        if (mi.getArguments().size() == 2) {
                            final Expression durationArg = mi.getArguments().get(1);
                            // Duration.ofMillis(n) is unwrapped to n, because the generated code
                            // wraps it in Duration.ofMillis again; any other Duration gives its
                            // milliseconds.
                            if (durationArg instanceof J.MethodInvocation durationOfMillisCall
                                && "ofMillis".equals(durationOfMillisCall.getSimpleName()) && durationOfMillisCall.getArguments().size() == 1) {
                                    // Duration.ofMillis(...) has one arguments
                                    duration = durationOfMillisCall.getArguments().get(0);
                                }
                            else {
                                duration = toMillis(durationArg);
                            }
                        }
                    }
                    return new ActionStep(type, x, y, duration);
                }
            }
        }

        if (type == ActionType.WAIT_ACTION) {
            // Only waitAction(waitOptions(d)) is understood; a bare duration argument gives null.
            if (mi.getArguments().size() == 1
                && mi.getArguments().get(0) instanceof J.MethodInvocation) {
                J.MethodInvocation waitOptionsCall = (J.MethodInvocation) mi.getArguments().get(0);
                if ("waitOptions".equals(waitOptionsCall.getSimpleName()) && waitOptionsCall.getArguments().size() == 1) {
                    Expression duration = null;
                    // waitOptions includes duration specifying wait duration
                    final Expression durationArg = waitOptionsCall.getArguments().get(0);
                    if (durationArg instanceof J.MethodInvocation durationOfMillisCall
                        && "ofMillis".equals(durationOfMillisCall.getSimpleName()) && durationOfMillisCall.getArguments().size() == 1) {
                            // Duration.ofMillis(...) has one arguments
                            duration = durationOfMillisCall.getArguments().get(0);
                        }
                    else {
                        duration = toMillis(durationArg);
                    }
                    return new ActionStep(type, null, null, duration);
                }
            }
        }
        
        if (type == ActionType.RELEASE) {
            // release() takes no real arguments
            if (AstRecipeHelper.hasNoRealArguments(mi.getArguments())) {
                return new ActionStep(type, null, null, null);
            }
        }

        return null;
    }

    /**
     * Steps are gathered from the last call back to the first, so the list is reversed before
     * return; with perform at the tail, a chain a().b() yields [a, b].
     */
    public static ChainParseResult parseActionChainFromPerformCall(J.MethodInvocation performCall, J containingAstNode, ExecutionContext ctx) {
        ChainParseResult result = new ChainParseResult();
        Expression currentSelect = performCall.getSelect();

        // Start from the 'perform' call and walk backwards through each
        // action's select until we find the new TouchAction() from original code
        J.NewClass touchActionNewClass = null;

        // Backward-scan across chain, stop at new TouchAction(...)
        while (currentSelect != null) {
            if (currentSelect instanceof J.MethodInvocation) {
                J.MethodInvocation mi = (J.MethodInvocation) currentSelect;
                ActionStep step = parseActionStep(mi); // should return step for press/moveTo/etc.
                // Unrecognised calls in the chain are dropped silently instead of ending the walk.
                if (step != null) result.actionSteps.add(step);
                currentSelect = mi.getSelect(); // go deeper in reverse
            } else if (currentSelect instanceof J.NewClass) {
                J.NewClass nc = (J.NewClass) currentSelect;

                // Any new expression ends the walk; only a one-argument new TouchAction marks the
                // result valid.
                if (AstRecipeHelper.isNewClassEqual(nc, "TouchAction") && nc.getArguments().size() == 1) {
                    // Found new TouchAction(driver)
                    Expression driverArg = nc.getArguments().get(0);
                    result.driverVar = AstRecipeHelper.buildStringFromExpression(driverArg); // e.g. "mobileDriver"
                    touchActionNewClass = nc;
                }
                break;
            } else if (currentSelect instanceof J.Identifier) {
                // It could be the action-var (e.g. touch, or multiTouch)
                J.Identifier id = (J.Identifier) currentSelect;
                if (AstRecipeHelper.doesVariableTypeContain(id, "TouchAction")) {
                    // Locate the actual variable declaration of the identifier (e.g. `def touch = new TouchAction(...)`)
                    J.VariableDeclarations.NamedVariable declaration = findVariableDeclaration(id.getSimpleName(), containingAstNode, ctx);
                    if (declaration != null && declaration.getInitializer() != null) {
                        // Through a variable, the walk continues into its initializer, so steps
                        // chained at declaration are joined with those before perform.
                        currentSelect = declaration.getInitializer(); // start scanning the init instead
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // Valid only when the walk reached new TouchAction(driver); a chain through a variable
        // without one stays invalid.
        result.valid = touchActionNewClass != null;
        Collections.reverse(result.actionSteps); // reverse to sequential order
        return result;
    }

    /**
     * The call duration.toMillis(), for a Duration given in another unit or held in a variable.
     */
    private static Expression toMillis(Expression duration) {
        return new J.MethodInvocation(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                JRightPadded.build(duration.withPrefix(Space.EMPTY)), null, new J.Identifier(Tree.randomId(),
                        Space.EMPTY, Markers.EMPTY, List.of(), "toMillis", null, null), JContainer.empty(), null);
    }

    /**
     * Parses the action chain from the reference to the action variable, for example, 'def touch = new TouchAction(arr))...'
     * (during initialization, or the subsequent reference to the same action variable for further chaining)
     */
    public static ChainParseResult parseActionChainFromActionVar(String actionVar, J container, ExecutionContext ctx) {
        ChainParseResult result = new ChainParseResult();
        result.actionVar = actionVar;

        
        // Phase 1: Find action variable declaration (e.g. 'def touch = new TouchAction(driver);')
        // and parse the action steps chained on its initializer
        J.VariableDeclarations.NamedVariable decl = findVariableDeclaration(actionVar, container, ctx);
        if (decl == null) {
            result.valid = false;
            return result;
        }
        // Perform the first pass
        result.driverVar = null;
        List<ActionStep> actionStepsPhase1 = new ArrayList<>();

        Expression initializer = decl.getInitializer();
        while (initializer instanceof J.MethodInvocation) {
            J.MethodInvocation mi = (J.MethodInvocation) initializer;
            ActionStep step = parseActionStep(mi);
            if (step != null) actionStepsPhase1.add(step);
            initializer = mi.getSelect();
        }
        if (initializer instanceof J.NewClass) {
            final J.NewClass touchActionClass = (J.NewClass) initializer;
            if (AstRecipeHelper.isNewClassEqual(touchActionClass, "TouchAction") && touchActionClass.getArguments().size() == 1) {
                Expression driverArg = touchActionClass.getArguments().get(0);
                result.driverVar = AstRecipeHelper.buildStringFromExpression(driverArg);
            }
        }

        // Phase 2: Scan rest of statements for actionVar.<action>()
        List<ActionStep> steps = new ArrayList<>();

        // Make sure action steps from the first pass are in sequential order
        Collections.reverse(actionStepsPhase1);
        steps.addAll(actionStepsPhase1);

        final List<Statement> statements = container instanceof G.CompilationUnit ? ((G.CompilationUnit) container).getStatements() : 
            container instanceof J.Block ? ((J.Block) container).getStatements() : List.of();
        for (final Statement statement : statements) {
            if (statement instanceof J.MethodInvocation) {
                final J.MethodInvocation statementCall = (J.MethodInvocation) statement;
                List<J.MethodInvocation> chain = new ArrayList<>();
                J.MethodInvocation current = statementCall;
                Expression select = current.getSelect();
                
                // Continue collecting while the select is a method invocation
                chain.add(statementCall);
                // Walks inward to the receiver at the chain's root, gathering outermost call
                // first.
                while (select instanceof J.MethodInvocation) {
                    J.MethodInvocation nextMi = (J.MethodInvocation) select;
                    chain.add(nextMi);
                    current = nextMi;
                    select = current.getSelect();
                }
                
                // After collecting the chain, append the action steps if it starts at the action variable
                if (select instanceof J.Identifier) {
                    J.Identifier id = (J.Identifier) select;
                    // Found the action variable
                    if (actionVar.equals(id.getSimpleName())) {
                        // Reversed so the innermost call, the first action, is parsed first.
                        Collections.reverse(chain); // To the order of action sequence first
                        // Parse an action step from any of method invocation and add it to the list
                        for (final J.MethodInvocation stepMi : chain) {
                            final ActionStep step = parseActionStep(stepMi);
                            if (step != null) steps.add(step);
                        }
                    }
                }
            }
        }
        
        result.actionSteps = steps;
        // decl is known non-null here; the result is valid only when at least one step was
        // recognised.
        result.valid = (decl != null) && !steps.isEmpty();
        return result;
    }
 
    // Joins the accumulated wait durations into one millisecond expression, or "0" when there are none
    private static String buildDurationOfMillis(List<String> accumulatedDurations) {
        // "0" yields Duration.ofMillis(0), so a move with no waits before it is immediate.
        if (accumulatedDurations.isEmpty()) return "0";
        return String.join(" + ", accumulatedDurations);
    }

    /**
     * Emits Java source text; expressions are printed with toString, so their source form is
     * pasted in. A wait lasts until the next move or release uses it.
     */
    public static String buildSequenceStatement(String fingerVarName, String sequenceVarName, List<ActionStep> actionSteps) {
        StringBuilder setup = new StringBuilder();

        setup.append("\n");

        setup.append(String.format("PointerInput %s = new PointerInput(PointerInput.Kind.TOUCH, \"finger\");\n", fingerVarName));
        // The 2 is the sequence's initial capacity, not its length.
        setup.append(String.format("Sequence %s = new Sequence(%s, 2);\n", sequenceVarName, fingerVarName));
        
        // Accumulate durations ensure the accumulation still adds correctly even when include waitAction in-between the sequence
        List<String> accumulatedDurations = new ArrayList<>();
        
        for (int i = 0; i < actionSteps.size(); i++) {
            TouchActionHelper.ActionStep step = actionSteps.get(i);
            switch (step.type) {
                case MOVE_TO:
                    // <actionChainVar>.addAction(<actionChainVar>.createPointerMove(...)
                    // x, y are consumed
                    setup.append(String.format("%s.addAction(%s.createPointerMove(Duration.ofMillis(%s), PointerInput.Origin.viewport(), %s, %s));\n", 
                        sequenceVarName, fingerVarName, buildDurationOfMillis(accumulatedDurations), step.x, step.y));
                    // Cleared after use so a wait is spent only once.
                    accumulatedDurations.clear();
                    break;
                case PRESS:
                    // Move to the position, then press down
                    // x, y are consumed
                    setup.append(String.format("%s.addAction(%s.createPointerMove(Duration.ofMillis(%s), PointerInput.Origin.viewport(), %s, %s));\n", 
                        sequenceVarName, fingerVarName, buildDurationOfMillis(accumulatedDurations), step.x, step.y));
                    accumulatedDurations.clear();
                    setup.append(String.format("%s.addAction(%s.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));\n", sequenceVarName, fingerVarName));
                    break;
                case WAIT_ACTION:
                    // Allow a duration to be added any time before RELEASE
                    if (step.duration != null) {
                        // A wait with no parsed duration adds nothing rather than failing.
                        accumulatedDurations.add(step.duration.toString());
                    }
                    break;
                case LONG_PRESS:
                    // To simulate long press in sequential pointer-based API, we need:
                    // 1. Move to position 2. PointerDown, 3. Pause for duration, 4. PointerUp,
                    // left to a later release if there is one
                    // Move to long-press coordinates
                    setup.append(String.format("%s.addAction(%s.createPointerMove(Duration.ofMillis(%s), PointerInput.Origin.viewport(), %s, %s));\n", 
                        sequenceVarName, fingerVarName, buildDurationOfMillis(accumulatedDurations), step.x, step.y));
                    accumulatedDurations.clear();
                    // Press down
                    setup.append(String.format("%s.addAction(%s.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));\n", 
                        sequenceVarName, fingerVarName));
                    // Pause for the long-press duration       
                    String longPressDuration = (step.duration != null) ? step.duration.toString() : "1000";
                    setup.append(String.format("%s.addAction(new Pause(%s, Duration.ofMillis(%s)));\n", 
                        sequenceVarName, fingerVarName, longPressDuration));
                    // Release, unless a later release lifts the finger, as after a drag
                    if (actionSteps.subList(i + 1, actionSteps.size()).stream().noneMatch(s -> s.type == ActionType.RELEASE)) {
                        setup.append(String.format("%s.addAction(%s.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));\n", 
                            sequenceVarName, fingerVarName));
                    }
                    break;
                case RELEASE:
                    // Include duration if any
                    if (accumulatedDurations.size() > 0) {
                        setup.append(String.format("%s.addAction(new Pause(%s, Duration.ofMillis(%s)));\n", 
                            sequenceVarName, fingerVarName, buildDurationOfMillis(accumulatedDurations)));
                    }
                    accumulatedDurations.clear();
                    setup.append(String.format("%s.addAction(%s.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));\n", 
                        sequenceVarName, fingerVarName));
                    break;
                case TAP:
                    // Apply Press->Wait->Up
                    // Move to position
                    setup.append(String.format("%s.addAction(%s.createPointerMove(Duration.ofMillis(%s), PointerInput.Origin.viewport(), %s, %s));\n", 
                        sequenceVarName, fingerVarName, buildDurationOfMillis(accumulatedDurations), step.x, step.y));
                    // Waits before a tap go to the move, not to the fixed 50 ms hold.
                    accumulatedDurations.clear();
                    // Press down
                    setup.append(String.format("%s.addAction(%s.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));\n", 
                        sequenceVarName, fingerVarName));
                    // Pause for a short duration (50ms)     
                    setup.append(String.format("%s.addAction(new Pause(%s, Duration.ofMillis(50L)));\n", 
                        sequenceVarName, fingerVarName));
                    // Release
                    setup.append(String.format("%s.addAction(%s.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));\n", 
                        sequenceVarName, fingerVarName));
                    break;
            }
        }
        
        return setup.toString();
    }

    /**
     * Drops the single-variable declarations of the consumed action variables and the standalone
     * call chains rooted at them.
     */
    public static List<Statement> removeConsumedStatements(List<Statement> newStatementsPhase1, Set<String> touchActionVarsToRemove) {
        List<Statement> newStatementsPhase2 = new ArrayList<>();
        for (Statement st : newStatementsPhase1) {
            // Check for and skip the original TouchAction declaration
            if (st instanceof J.VariableDeclarations) {
                J.VariableDeclarations vd = (J.VariableDeclarations) st;
                // Only single-variable declarations are dropped, so a declaration that
                // also introduces other variables is kept.
                if (vd.getVariables().size() == 1 && touchActionVarsToRemove.contains(vd.getVariables().get(0).getSimpleName())) {
                    continue;
                }
            }
            // Check for and skip standalone TouchAction method chains (like the original perform call)
            if (st instanceof J.MethodInvocation) {
                Expression select = ((J.MethodInvocation) st).getSelect();
                // Traverse down the select chain to find the root identifier
                while(select instanceof J.MethodInvocation) {
                    select = ((J.MethodInvocation) select).getSelect();
                }
                if (select instanceof J.Identifier && touchActionVarsToRemove.contains(((J.Identifier)select).getSimpleName())) {
                    continue; // Skip this statement
                }
            }
            newStatementsPhase2.add(st);
        }

        return newStatementsPhase2;
    }

    /**
     * Adds the Selenium and java.time imports the generated code uses and drops the Appium touch
     * imports it replaces.
     */
    public static G.CompilationUnit adjustImports(G.CompilationUnit visitedCu) {
        final Set<String> required = Set.of(
            "org.openqa.selenium.interactions.PointerInput",
            "org.openqa.selenium.interactions.Sequence",
            "org.openqa.selenium.interactions.Pause",
            "java.time.Duration",
            "java.util.Arrays"
        );

        final Set<String> toRemove = Set.of(
            "io.appium.java_client.MultiTouchAction",
            "io.appium.java_client.TouchAction",
            "io.appium.java_client.touch.WaitOptions",
            "io.appium.java_client.touch.offset.PointOption"
        );

        return AstRecipeHelper.updateImports(visitedCu, required, toRemove);
    }

    /**
     * Matches by name and a type whose text holds TouchAction; with several matches, the last one
     * visited wins, since the visit goes on and keeps overwriting.
     */
    private static J.VariableDeclarations.NamedVariable findVariableDeclaration(String variableName, J astNode, ExecutionContext ctx) {
        // A one-element array lets the anonymous visitor store its result, as captured locals must
        // be effectively final.
        final J.VariableDeclarations.NamedVariable[] declaration = new J.VariableDeclarations.NamedVariable[1];
        new GroovyVisitor<ExecutionContext>() {
            @Override
            public J visitVariable(J.VariableDeclarations.NamedVariable namedVariable, ExecutionContext ec) {
                if (namedVariable.getSimpleName().equals(variableName) 
                    && namedVariable.getVariableType() != null 
                    && namedVariable.getVariableType().toString().contains("TouchAction")) {
                    declaration[0] = namedVariable;
                    return namedVariable;
                }
                return super.visitVariable(namedVariable, ec);
            }
        }.visit(astNode, ctx);

        return declaration[0];
    }
}
