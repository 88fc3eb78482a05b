/*
 * Rewrites Groovy calls to getChromeDriverPath() made on the name DriverFactory so that they are
 * made on ChromeDriverUtil instead. It also queues an import of ChromeDriverUtil. The description
 * and display name only label the recipe, and the visitor from getVisitor does all the rewriting,
 * one method invocation at a time.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import org.openrewrite.ExecutionContext;
import org.openrewrite.NlsRewrite;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.tree.J;

public class ReplaceGetChromeDriverPath extends Recipe {

    @Override
    public @NlsRewrite.Description String getDescription() {
        return "Replace DriverFactory.getChromeDriverPath() with ChromeDriverUtil.getChromeDriverPath()";
    }

    @Override
    public @NlsRewrite.DisplayName String getDisplayName() {
        return "Replace DriverFactory.getChromeDriverPath() method calls";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The anonymous visitor has no fields, so no state carries over from one invocation to the
        // next.
        return new GroovyVisitor<>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // The superclass visits the children first, so any nested calls in the arguments
                // or the select are already rewritten before this call's own name is checked.
                J.MethodInvocation methodCall = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                
                // Check if this is a getChromeDriverPath() method call
                if (!"getChromeDriverPath".equals(methodCall.getSimpleName())) {
                    return methodCall;
                }
                
                // Check if the variable name is "DriverFactory"
                String varName = AstRecipeHelper.getVariableName(methodCall);
                
                // The receiver name is taken from AstRecipeHelper.getVariableName, and only an
                // exact match with "DriverFactory" is rewritten. For example, the same method
                // called on driverFactory or Factory is returned unchanged.
                if (!"DriverFactory".equals(varName)) {
                    // Any call that does not match returns here before the import is queued, so
                    // the import is added only where a call was actually replaced.
                    return methodCall;
                }
                
                // Add import for ChromeDriverUtil
                doAfterVisit(new AddImport("com.evvania.katalon.core.webui.driver.chrome.ChromeDriverUtil", null, false));
                
                // Replace the select (DriverFactory) with ChromeDriverUtil
                return methodCall.withSelect(((J.Identifier) methodCall.getSelect()).withSimpleName("ChromeDriverUtil"));
            }
        };
    }
}
