package com.evvania.katalon.migration.service.recipes.ks10to11;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for transforming Cucumber regex patterns to Cucumber expressions.
 *
 * <p>Cucumber 7.x deprecated regex patterns in favor of Cucumber expressions.
 * This class provides transformation utilities to convert common regex patterns
 * to their Cucumber expression equivalents.
 */
public class CucumberRegexTransformer {

    private static final Logger logger = LoggerFactory.getLogger(CucumberRegexTransformer.class);

    /**
     * Map of regex patterns to their Cucumber expression equivalents,
     * applied in insertion order.
     */
    private static final Map<String, String> TRANSFORMATIONS;

    static {
        // Insertion order matters: each replacement runs on the output of the previous one, so the
        // double-escaped forms come before their single-escaped forms. For "(\\d+)" the first
        // entry yields "{int}"; otherwise "(\d+)" would go first and match only the tail, leaving
        // "(\{int}".
        Map<String, String> map = new LinkedHashMap<>();
        // Digit patterns (with various escapes)
        map.put("(\\\\d+)", "{int}");      // (\\d+) double escaped
        map.put("(\\d+)", "{int}");         // (\d+) single escaped
        map.put("(\\\\d*)", "{int}");       // (\\d*) double escaped
        map.put("(\\d*)", "{int}");         // (\d*) single escaped
        map.put("([0-9]+)", "{int}");       // [0-9]+
        map.put("([0-9]*)", "{int}");       // [0-9]*
        // Catch-all patterns
        map.put("(.+)", "{}");              // (.+) catch-all
        map.put("(.*)", "{}");              // (.*) catch-all
        // Word character patterns
        map.put("(\\\\w+)", "{}");          // (\\w+) double escaped
        map.put("(\\w+)", "{}");            // (\w+) single escaped
        map.put("(\\\\w*)", "{}");          // (\\w*) double escaped
        map.put("(\\w*)", "{}");            // (\w*) single escaped
        // Non-whitespace patterns
        map.put("([^\\\\s]+)", "{}");       // ([^\\s]+) double escaped
        map.put("([^\\s]+)", "{}");         // ([^\s]+) single escaped
        map.put("([^\\\\s]*)", "{}");       // ([^\\s]*) double escaped
        map.put("([^\\s]*)", "{}");         // ([^\s]*) single escaped
        // Non-quote patterns
        map.put("([^\"]*)", "{}");          // ([^"]*) double quote
        map.put("([^\"]+)", "{}");          // ([^"]+) double quote
        map.put("([^']*)", "{}");           // ([^']*) single quote
        map.put("([^']+)", "{}");           // ([^']+) single quote
        TRANSFORMATIONS = Collections.unmodifiableMap(map);
    }

    /**
     * Transform a regex pattern to a Cucumber expression.
     *
     * <p>This method applies a series of transformations to convert common regex
     * capture group patterns to Cucumber expressions:
     * <ul>
     *   <li>{@code ([0-9]+)}, {@code (\d+)}, {@code (\\d+)} → {@code {int}}
     *   <li>{@code (.+)}, {@code (.*)}, {@code ([^']*)}, {@code ([^"]*)}, {@code ([^\s]+)}, {@code ([^\s]*)}, {@code ([^']+)}, {@code ([^"]+)} → {@code {}}
     * </ul>
     *
     * <p>Patterns starting with {@code ^} are skipped as they represent anchored
     * regex patterns that shouldn't be transformed.
     *
     * @param pattern the regex pattern to transform (without surrounding quotes)
     * @param quoteChar the quote character used in the annotation (' or ")
     * @return the transformed Cucumber expression, or the original pattern if no
     *         transformation applies
     */
    public static String transform(String pattern, char quoteChar) {
        // Null and empty are returned unchanged, so callers get back exactly what they passed.
        if (pattern == null || pattern.isEmpty()) {
            return pattern;
        }
        String transformed = pattern;

        // Skip anchored patterns (^...$) - these are intentional regex
        if (transformed.startsWith("^")) {
            logger.info("Skipping regex pattern: " + pattern);
            return pattern;
        }
        
        // Remove other anchors
        transformed = transformed.replaceFirst("^\\^", "").replaceAll("\\$$", "");

        // Apply all transformations in order
        for (Map.Entry<String, String> entry : TRANSFORMATIONS.entrySet()) {
            // Plain substring replace with no regex meaning, so every occurrence of each listed
            // group is swapped in turn.
            transformed = transformed.replace(entry.getKey(), entry.getValue());
        }

        // Escape the appropriate quote character if the pattern has changed
        if (!transformed.equals(pattern)) {
            if (quoteChar == '"') {
                transformed = transformed.replace("\"", "\\\"");
            } else if (quoteChar == '\'') {
                transformed = transformed.replace("'", "\\'");
            }
        }

        return transformed;
    }
}
