package com.evvania.katalon.migration.service.recipes.ks10to11;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.openrewrite.ExecutionContext;
import org.openrewrite.NlsRewrite;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyIsoVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recipe to fix Cucumber step definition regex patterns for Cucumber 7.x compatibility.
 *
 * <p>In Cucumber 7.x, regex patterns in step definitions were deprecated.
 * This recipe transforms common regex patterns to their Cucumber expression equivalents:
 * <ul>
 *   <li>{@code ([0-9]+)} to {@code {int}}</li>
 *   <li>{@code (.+)} to {@code {}}</li>
 *   <li>{@code ([^']*)} to {@code {}}</li>
 *   <li>{@code ([^"]*)} to {@code {}}</li>
 *   <li>{@code ([^\s]+)} to {@code {}}</li>
 * </ul>
 */
public class FixCucumberRegex extends Recipe {

    private static Logger logger = LoggerFactory.getLogger(FixCucumberRegex.class);

    /**
     * Prefix of the annotation's package, checked per annotation after the broader file-level
     * precondition.
     */
    private static final String IO_CUCUMBER_JAVA = "io.cucumber.java";
    private static final String IO_CUCUMBER_JAVA_STEP_DEFINITION = "io.cucumber.java.*.*";

    @NlsRewrite.Description
    public String getDescription() {
        return "Fix Cucumber step definition regex patterns to be compatible with Cucumber 7.x.";
    }

    @NlsRewrite.DisplayName
    public String getDisplayName() {
        return "Fix Cucumber Regex for 7.x";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The precondition skips files that use no type under this pattern, so the visitor runs
        // only on sources that already reference Cucumber 7 annotations.
        return Preconditions.check(new UsesType<>(IO_CUCUMBER_JAVA_STEP_DEFINITION, null), new CucumberStepDefinitionBodyVisitor());
    }

    static final class CucumberStepDefinitionBodyVisitor extends GroovyIsoVisitor<ExecutionContext> {

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration m, ExecutionContext ctx) {
            // Children are visited first; annotations are then mapped, and ListUtils.map keeps the
            // same list when no element changes.
            J.MethodDeclaration methodDeclaration = super.visitMethodDeclaration(m, ctx);
            return methodDeclaration.withLeadingAnnotations(ListUtils.map(methodDeclaration.getLeadingAnnotations(),
                    ann -> replaceRegexWithCucumberExpression(methodDeclaration, ann)));
        }

        private static J.Annotation replaceRegexWithCucumberExpression(J.MethodDeclaration methodDeclaration,
                                                                        J.Annotation annotation) {
            JavaType.FullyQualified annoFqn = TypeUtils.asFullyQualified(annotation.getType());
            if (annoFqn == null || !annoFqn.getPackageName().startsWith(IO_CUCUMBER_JAVA)) {
                return annotation;
            }

            // Extract literal from annotation arguments
            List<Expression> arguments = annotation.getArguments();
            // Only annotations with exactly one argument are considered, and only when that
            // argument is a literal; named or multi-argument forms are left alone.
            Optional<J.Literal> literalOpt = Stream.of(arguments)
                    .filter(Objects::nonNull)
                    .filter(list -> list.size() == 1)
                    .flatMap(Collection::stream)
                    .filter(J.Literal.class::isInstance)
                    .map(J.Literal.class::cast)
                    .findFirst();

            if (!literalOpt.isPresent()) {
                logger.info("No literal found in annotation: {}", annotation);
                return annotation;
            }

            J.Literal literal = literalOpt.get();
            // The cast assumes the literal holds a String; any other literal type would throw
            // here.
            String originalValue = (String) literal.getValue();
            if (originalValue == null || originalValue.isEmpty()) {
                return annotation;
            }
            // The value holds the source text, escapes included, which is what the transformer
            // matches and returns; only escaped quotes are resolved, as it escapes them again.
            originalValue = originalValue.replaceAll("(\\\\\\\\)|\\\\([\"'])", "$1$2");
            // Get the quote character from the literal source
            // AST source includes quotes, e.g., "\"regex\"" or "\'regex\'"
            char quoteChar;
            String valueSource = literal.getValueSource();
            if (valueSource != null && !valueSource.isEmpty()) {
                // The quote is taken from the source text because Groovy allows both single and
                // double quotes; anything else falls back to a single quote.
                char firstChar = valueSource.charAt(0);
                if (firstChar == '"') {
                    quoteChar = '"';
                } else if (firstChar == '\'') {
                    quoteChar = '\'';
                } else {
                    quoteChar = '\''; // default
                }
            } else {
                quoteChar = '\''; // default
            }

            // Transform regex to Cucumber expression
            logger.info("Quote char detected: '{}'. Annotation value: {}", quoteChar, originalValue);
            String newValue = CucumberRegexTransformer.transform(originalValue, quoteChar);
            // The transformer returns the same content when no rule applies, so equality means
            // nothing to rewrite.
            if (newValue.equals(originalValue)) {
                return annotation;
            }

            logger.info("Replacing regex '{}' with cucumber expression '{}'", originalValue, newValue);

            // Return a new annotation with the transformed literal
            // Update both value and valueSource to ensure printing uses the correct value
            return annotation.withArguments(ListUtils.map(annotation.getArguments(),
                    arg -> ((J.Literal) arg).withValue(newValue).withValueSource(quoteChar + newValue + quoteChar)));
        }
    }
}
