/*
 * Ensures that Cucumber glue registration runs before each test case in projects that have
 * Cucumber files, using OpenRewrite's three scanning-recipe phases. The scanner walks Groovy
 * sources whose path starts with the listener folder and sets the shared AtomicBoolean once any
 * method there carries a BeforeTestCase annotation. After scanning, getVisitor reads that flag.
 * When it is set, the edit visitor appends CucumberGlueGenerator.addDefaultPackages() to each
 * annotated method in any accepted Groovy file that lacks the call. When it is not set, generate
 * creates a new listener file instead. The scanner, the edit visitor and generate all require the
 * project message checked by hasCucumberFiles.
 */
package com.evvania.katalon.migration.service.recipes.ks8to10;

import com.evvania.katalon.migration.model.MigrationExecutionContextKeys;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.J;
import org.openrewrite.text.PlainText;

public class AddBDDTestListener extends ScanningRecipe<AtomicBoolean> {

    private static final String TEST_LISTENER_FOLDER_PATH = "Test Listeners";
    /**
     * Path of the generated listener, inside the folder the scanner checks.
     */
    private static final String TEST_LISTENER_FILE_PATH_IF_NON_EXIST = TEST_LISTENER_FOLDER_PATH + "/BddTestListener.groovy";

    @Override
    public String getDisplayName() {
        return "Append Cucumber glue for @BeforeTestCase or create BddTestListener class";
    }

    @Override
    public String getDescription() {
        return "Appends glue call to @BeforeTestCase methods, or creates a new BddTestListener class if none exist.";
    }

    @Override
    public AtomicBoolean getInitialValue(ExecutionContext ctx) {
        // Starts false. OpenRewrite passes this same instance to getScanner, getVisitor and
        // generate, so its value after scanning decides between editing and generating.
        return new AtomicBoolean(false);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(AtomicBoolean foundBeforeTestCase) {
        // Records whether any test listener already has a @BeforeTestCase method
        return new GroovyVisitor<>() {

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return hasCucumberFiles(ctx);
            }

            @Override
            public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
                // The relative source path is compared as a string. Files outside the folder
                // return without visiting their children, so their methods never set the flag.
                boolean isTestListener = cu.getSourcePath().toString().startsWith(TEST_LISTENER_FOLDER_PATH);

                if (!isTestListener) {
                    return cu;
                }
                return (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Calling super first means nested declarations are visited before this method is
                // checked.
                J.MethodDeclaration m = (J.MethodDeclaration) super.visitMethodDeclaration(method, ctx);
                if (hasBeforeTestCaseAnnotation(m)) {
                    foundBeforeTestCase.set(true);
                }
                return m;
            }

            private boolean hasBeforeTestCaseAnnotation(J.MethodDeclaration m) {
                if (m.getLeadingAnnotations() == null) {
                    return false;
                }
                for (J.Annotation annotation : m.getLeadingAnnotations()) {
                    // The annotation type is printed as written, so both a simple "BeforeTestCase"
                    // and a qualified "a.b.BeforeTestCase" match. "MyBeforeTestCase" does not
                    // match, because the suffix test requires the dot.
                    String annText = annotation.getAnnotationType().printTrimmed(getCursor());
                    if (annText != null && (annText.equals("BeforeTestCase") || annText.endsWith(".BeforeTestCase"))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(AtomicBoolean foundBeforeTestCase) {
        // Chosen once per run from the finished scan, not per file.
        if (foundBeforeTestCase.get()) {
            return new GroovyVisitor<>() {

                // The template carries no imports, so the import for CucumberGlueGenerator is
                // scheduled separately below.
                private final JavaTemplate appendTemplate =
                    JavaTemplate.builder("CucumberGlueGenerator.addDefaultPackages()").build();

                @Override
                public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                    return hasCucumberFiles(ctx);
                }

                @Override
                public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                    J.MethodDeclaration m = (J.MethodDeclaration) super.visitMethodDeclaration(method, ctx);
                    if (hasBeforeTestCaseAnnotation(m)) {
                        // Methods without a body have nowhere to insert the call.
                        if (m.getBody() == null) return m;
                        // Skipping methods that already make the call keeps a second run from
                        // adding a duplicate.
                        if (containsGlueCall(m.getBody().getStatements())) return m;

                        // Runs after this file's visit. With the last argument false, the import
                        // is added whether or not the type resolves.
                        doAfterVisit(new AddImport<>("com.evvania.katalon.core.cucumber.keyword.internal.CucumberGlueGenerator", null, false));
                        // updateCursor points the cursor at the tree returned by super.
                        // lastStatement places the new call after the method's final statement.
                        m = appendTemplate.apply(updateCursor(m), m.getBody().getCoordinates().lastStatement());
                    }
                    return m;
                }

                private boolean hasBeforeTestCaseAnnotation(J.MethodDeclaration m) {
                    if (m.getLeadingAnnotations() == null) {
                        return false;
                    }
                    for (J.Annotation annotation : m.getLeadingAnnotations()) {
                        String annText = annotation.getAnnotationType().printTrimmed(getCursor());
                        if (annText != null && (annText.equals("BeforeTestCase") || annText.endsWith(".BeforeTestCase"))) {
                            return true;
                        }
                    }
                    return false;
                }

                // Searches the statements, including nested blocks, for an existing glue call
                private boolean containsGlueCall(List<? extends J> statements) {
                    for (J statement : statements) {
                        if (statement instanceof J.MethodInvocation mi) {
                            // A call with no receiver prints as "null" and fails the contains
                            // test. Using contains accepts both simple and qualified receiver
                            // names.
                            String sel = String.valueOf(mi.getSelect());
                            if (sel != null && sel.contains("CucumberGlueGenerator") && mi.getSimpleName().equals("addDefaultPackages")) {
                                return true;
                            }
                        }
                        // Recursion only descends into statements that are themselves blocks.
                        // Calls inside if or try bodies are not inspected.
                        if (statement instanceof J.Block block) {
                            if (containsGlueCall(block.getStatements())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
        } else {
            // No annotated listener method exists, so existing files stay as they are and generate
            // supplies the new listener.
            return new GroovyVisitor<>() {
                @Override
                public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
                    return cu;
                }
            };
        }
    }

    @Override
    public List<? extends SourceFile> generate(AtomicBoolean foundBeforeTestCase, ExecutionContext ctx) {
        // The project flag is read from the execution context message
        // PROJECT_HAS_CUCUMBER_FILES. Anything other than Boolean.TRUE counts as absent.
        if (!hasCucumberFiles(ctx)) {
            return List.of();
        }
        // An existing BeforeTestCase method was edited by the visitor, so no new file is needed.
        if (foundBeforeTestCase.get()) {
            return List.of();
        }
        String code = """
                import com.evvania.katalon.core.annotation.BeforeTestCase
                import com.evvania.katalon.core.cucumber.keyword.internal.CucumberGlueGenerator
                
                class BddTestListener {
                    @BeforeTestCase
                    def setup() {
                        CucumberGlueGenerator.addDefaultPackages()
                    }
                }
                """;
        // The listener is emitted as plain text at the fixed path rather than as a parsed Groovy
        // tree.
        return List.of(
            PlainText.builder()
                .text(code)
                .sourcePath(Path.of(TEST_LISTENER_FILE_PATH_IF_NON_EXIST))
                .build()
        );
    }

    private static boolean hasCucumberFiles(ExecutionContext ctx) {
        return Boolean.TRUE.equals(ctx.getMessage(MigrationExecutionContextKeys.PROJECT_HAS_CUCUMBER_FILES));
    }
}
