package com.evvania.katalon.migration.service.recipes.ks10to11;

import com.evvania.katalon.migration.service.PlainTextRecipeHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrewrite.ExecutionContext;
import org.openrewrite.NlsRewrite;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recipe to fix Cucumber step definition regex patterns in plain text files.
 * This handles files that contain Cucumber annotations with regex patterns.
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
public class FixCucumberRegexPlainText extends Recipe {

    private static Logger logger = LoggerFactory.getLogger(FixCucumberRegexPlainText.class);

    @NlsRewrite.Description
    public String getDescription() {
        return "Fix Cucumber step definition regex patterns in plain text files to be compatible with Cucumber 7.x.";
    }

    @NlsRewrite.DisplayName
    public String getDisplayName() {
        return "Fix Cucumber Regex in Plain Text for 7.x";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new PlainTextVisitor<ExecutionContext>() {
            @Override
            public PlainText visitText(PlainText text, ExecutionContext ctx) {
                String content = text.getText();

                // Use line-by-line processing to handle annotation-based step definitions
                String newContent = transformRegexToCucumberExpression(content);

                // Also remove the obsolete gherkin.ast.ScenarioOutline import
                newContent = PlainTextRecipeHelper.removeImport(newContent, "gherkin.ast.ScenarioOutline");

                if (!newContent.equals(content)) {
                    logger.info("Transformed regex patterns in plain text file");
                    return text.withText(newContent);
                }

                return text;
            }
        };
    }

    /**
     * Transform regex patterns to Cucumber expressions using line-by-line processing.
     *
     * <p>This method looks specifically for Cucumber step definition annotations:
     * <pre>{@code
     * @Given('regex pattern')
     * @When("regex pattern")
     * @Then('regex pattern')
     * }</pre>
     *
     * <p>Only these lines are modified - other code patterns are left untouched.
     *
     * @param content the original file content
     * @return the transformed content
     */
    private static String transformRegexToCucumberExpression(String content) {
        // The limit of -1 keeps trailing empty strings, so a final newline survives the join
        // below.
        String[] lines = content.split("\n", -1);
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String transformedLine = transformLine(line);
            result.append(transformedLine);
            // A newline goes between lines only, matching the split, so line count and trailing
            // newline are kept.
            if (i < lines.length - 1) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Transform a single line if it contains a Cucumber step definition annotation
     * with a regex pattern. Uses {@link CucumberRegexTransformer} for the actual transformation rules.
     *
     * @param line the original line
     * @return the transformed line, or the original if no transformation needed
     */
    private static String transformLine(String line) {
        // Check if this is a Cucumber annotation line
        if (!isCucumberAnnotationLine(line)) {
            return line;
        }

        // Check if it contains regex patterns
        if (!containsRegexPattern(line)) {
            return line;
        }

        // Find the annotation with its pattern:
        // @Given\s*\(\s*('|")(...)\2\s*\)
        // Group 1: the full quoted string including delimiters (e.g., "'pattern'")
        // Group 2: the delimiter ( ' or " )
        // Group 3: the content inside the delimiters (e.g., "pattern")
        Pattern pattern = Pattern.compile("@(?:Given|When|Then|And|But)\\s*\\(\\s*((['\"])(.+?)\\2)\\s*\\)");
        Matcher matcher = pattern.matcher(line);

        if (!matcher.find()) {
            return line;
        }

        // Group 2 is always one character, the opening quote.
        char quoteChar = matcher.group(2).charAt(0); // The quote character ' or "
        String annotationValue = matcher.group(3);   // The inner regex value

        logger.info("Quote char detected: '{}'. Annotation value: {}", quoteChar, annotationValue);

        // Delegate transformation to CucumberRegexTransformer
        String transformedValue = transformStepPattern(annotationValue, quoteChar);

        // Reconstruct the line: everything before the match + quote + transformed value + quote + everything after
        String transformed = line.substring(0, matcher.start(1)) +
                quoteChar + transformedValue + quoteChar +
                line.substring(matcher.end(1));

        if (!transformed.equals(line)) {
            logger.debug("Transformed line: '{}' -> '{}'", line, transformed);
        }

        return transformed;
    }

    /**
     * Transform a step pattern by delegating to {@link CucumberRegexTransformer}.
     *
     * @param pattern the regex pattern to transform
     * @param quoteChar the quote character (' or ") to escape if found in the pattern
     * @return the transformed pattern
     */
    private static String transformStepPattern(String pattern, char quoteChar) {
        return CucumberRegexTransformer.transform(pattern, quoteChar);
    }

    /**
     * Check if a line is a Cucumber step definition annotation.
     *
     * @param line the line to check
     * @return true if the line contains a Cucumber annotation
     */
    private static boolean isCucumberAnnotationLine(String line) {
        // Leading whitespace is trimmed so indented annotations still qualify; the prefix test
        // alone also accepts names like "@Thenable".
        String trimmed = line.trim();
        return trimmed.startsWith("@Given") ||
               trimmed.startsWith("@When") ||
               trimmed.startsWith("@Then") ||
               trimmed.startsWith("@And") ||
               trimmed.startsWith("@But");
    }

    /**
     * Check if a line contains regex patterns that need transformation.
     *
     * @param line the line to check
     * @return true if the line contains regex patterns
     */
    private static boolean containsRegexPattern(String line) {
        // Check for common regex patterns
        return line.contains("(\\d") ||           // (\d or (\\d
               line.contains("(.") ||              // (.+) or (.*)
               line.contains("^") ||               // regex anchors
               line.contains("$") ||               // regex anchors
               (line.contains("(") && line.contains(")") &&
                (line.contains("*") || line.contains("+") || line.contains("?")));
    }
}
