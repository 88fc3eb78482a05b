/*
 * Rewrites activateApp and terminateApp calls made on an Appium driver so that the receiver is
 * cast to InteractsWithApps. For each invocation, the visitor looks up a template by simple method
 * name and gets the receiver's variable name from AstRecipeHelper. It leaves the call alone if the
 * receiver is already cast. Once the helper confirms that the receiver is an AppiumDriver, it
 * schedules the import and replaces the call.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.Map;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyIsoVisitor;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.J;

public class AddInteractsWithApps extends Recipe {

    @Override
    public String getDisplayName() {
        return "Add InteractsWithApps cast appium driver";
    }

    @Override
    public String getDescription() {
        return "Migrates AppiumDriver.activateApp() and terminateApp() calls to use InteractsWithApps interface casting";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new GroovyIsoVisitor<>() {

            // The first placeholder takes the variable name and the second the first argument. For
            // example, driver.activateApp("id") becomes ((InteractsWithApps)
            // driver).activateApp("id").
            private final Map<String, JavaTemplate> templates = Map.of(
                "activateApp", JavaTemplate.builder("((InteractsWithApps) #{}).activateApp(#{any()})").build(),
                "terminateApp", JavaTemplate.builder("((InteractsWithApps) #{}).terminateApp(#{any()})").build()
            );

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation methodCall = super.visitMethodInvocation(method, ctx);
                JavaTemplate template = templates.get(methodCall.getSimpleName());
                if (template != null) {
                    String varName = AstRecipeHelper.getVariableName(methodCall);
                    // Calls without arguments are left unchanged, and only the first argument is
                    // carried into the template.
                    if (varName == null || methodCall.getArguments().isEmpty()) {
                        return methodCall;
                    }

                    // Prevents wrapping the receiver a second time when the recipe runs again.
                    if (alreadyCastedToInteractsWithApps(methodCall.getSelect())) {
                        return methodCall;
                    }

                    if (AstRecipeHelper.isMethodSelectAppiumDriver(methodCall)) {
                        doAfterVisit(new AddImport<>("io.appium.java_client.InteractsWithApps", null, false));
                        // replace() coordinates swap out the whole invocation, receiver and
                        // arguments included.
                        return template.apply(getCursor(), methodCall.getCoordinates().replace(), varName,
                            methodCall.getArguments().get(0));
                    }
                }

                return methodCall;
            }

            private boolean alreadyCastedToInteractsWithApps(J expression) {
                // A missing receiver is null and fails the instanceof test. Matching on the type
                // string accepts both the simple and the qualified cast type.
                if (expression instanceof J.Parentheses paren && paren.getTree() instanceof J.TypeCast typeCast) {
                    return typeCast.getClazz().getType() != null
                        && typeCast.getClazz().getType().toString().contains("InteractsWithApps");
                }
                return false;
            }
        };
    }
}
