package com.evvania.katalon.migration.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String-based source edits for files that are rewritten without a parsed syntax tree.
 */
public class PlainTextRecipeHelper {
	private static String lineSeparator = System.lineSeparator();

	/**
	 * Inserts a new import statement after the package declaration (if any). If
	 * there's no package declaration, inserts at the top of the file.
	 *
	 * @param code       The original code as a String.
	 * @param importStmt The import statement to insert, e.g.
	 *                   "import io.cucumber.java.en.Given;"
	 * @return The modified code, or the original code if the import already exists.
	 */
	public static String insertImportAfterPackageDeclaration(String code, String importStmt) {
	    // Only a line holding just this import counts as present, not a comment or a longer import.
	    if (Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(importStmt.trim()) + "[ \\t]*;?[ \\t]*$").matcher(code).find()) {
	        return code;
	    }
	    Pattern pkgDeclarationPattern = Pattern
	            .compile("^(package\\s+[^\\r\\n]+)$", Pattern.MULTILINE);
	    Matcher matcher = pkgDeclarationPattern.matcher(code);
	    if (matcher.find()) {
	        int endOfPkgLine = matcher.end();
	        // The inserted text uses "\n" regardless of platform, and the import takes no trailing
	        // newline of its own because the original text after the package line supplies it.
	        return code.substring(0, endOfPkgLine) + "\n\n" + importStmt + code.substring(endOfPkgLine);
	    } else {
	        // If no package declaration, just insert at the top
	        return importStmt + "\n" + code;
	    }
	}
	
	
	/**
	 * Removes an import statement from the given Groovy/Java code string.
	 * Assumes import statements are one per line (not including in comments).
	 *
	 * @param code       The original code as a String.
	 * @param importPath The import path to remove, e.g. "io.cucumber.java.en.Given"
	 * @return The modified code, or the original code if the import was not found.
	 */
	public static String removeImport(String code, String importPath) {
	    // Normalize importPath (strip surrounding spaces)
	    String target = importPath.trim();
	    // In case caller passed full statement, reduce to just the path
	    if (target.startsWith("import")) {
	        // The leading "import" word and a trailing ";" are removed; the pattern allows the ";".
	        target = target.substring("import".length()).trim().replaceFirst(";$", "");
	    }

	    // Regex: match lines like "import [spaces]<path>[ as alias];?"
	    String regex = "(?m)^[ \\t]*import\\s+" + Pattern.quote(target) + "(?:\\s+as\\s+\\w+)?;?[ \\t]*$";

	    // Only the matched line content is blanked. The line break stays, leaving an empty line
	    // where the import was.
	    return code.replaceAll(regex, "");
	}
	
	/**
	 * Replaces occurrences of fromType with toType outside import statements. 
	 * If no lines are modified, the original code string is returned.
	 *
	 * @param code     The source code as a String.
	 * @param fromType The simple type name to replace (e.g., "Driver").
	 * @param toType   The replacement type name (e.g., "Driver2").
	 * @return The (possibly) modified code, or the original code if nothing changed.
	 */
	public static String replaceTypeOutsideImports(String code, String fromType, String toType) {
	    StringBuilder newCode = new StringBuilder();
	    // A limit of -1 keeps trailing empty strings, so a final newline survives the round trip.
	    String[] lines = code.split("\\r?\\n", -1); // Preserve empty lines
	    boolean replaced = false;

	    // Matches typeName as a word, including optional generics
	    String typePattern = "\\b" + Pattern.quote(fromType) + "(?:<[^>]+>)?\\b";
	    Pattern pattern = Pattern.compile(typePattern);

	    for (String line : lines) {
	        String trimmed = line.trim();
	        // Any line starting with the word "import" is left unchanged.
	        if (trimmed.matches("import\\b.*")) {
	            // Preserve import statements as-is
	            newCode.append(line).append(lineSeparator);
	            continue;
	        }

	        String replacedLine = pattern.matcher(line).replaceAll(toType);

	        if (!replaced && !replacedLine.equals(line)) {
	            replaced = true; // track if any replacement happened
	        }

	        // Every line is rejoined with the system separator, so a changed file can switch from
	        // CRLF to LF or the reverse. An unchanged file comes back as the original.
	        newCode.append(replacedLine).append(lineSeparator);
	    }

	    if (!replaced) {
	        return code;
	    }

	    // Remove the separator appended after the last line
	    if (newCode.length() > 0) {
	        newCode.setLength(newCode.length() - lineSeparator.length());
	    }

	    return newCode.toString();
	}
	
	
	/**
	 * Replaces occurrences of package name in import statements 
	 * @param code The source code as a String.
	 * @param oldPackageName Old package name to replace.
	 * @param newPackageName New package name to replace.
	 * @return The (possibly) modified code, or the original code if nothing changed.
	 */
	public static String replacePackage(String code, String oldPackageName, String newPackageName) {
		// Null and empty input are returned as is, before any other work.
		if (code == null || code.isEmpty()) {
            return code;
        }
		
		if (!code.contains(oldPackageName)) {
            return code;
        }

        StringBuilder newCode = new StringBuilder();
        String[] lines = code.split("\\r?\\n", -1); // -1 keeps trailing empty string
        boolean replaced = false;

        for (String line : lines) {
            String trimmed = line.trim();
            // The replacement is a raw substring replace, so "a.b" also rewrites "a.bc" inside an
            // import line.
            if (trimmed.matches("import\\b.*") && line.contains(oldPackageName)) {
                String replacedLine = line.replace(oldPackageName, newPackageName);
                newCode.append(replacedLine).append(lineSeparator);
                if (!replacedLine.equals(line)) {
                    replaced = true;
                }
            } else {
                // Preserve non-import lines and empty lines
                newCode.append(line).append(lineSeparator);
            }
        }

        if (!replaced) {
            return code;
        }

        // Remove the separator appended after the last line
        if (newCode.length() > 0) {
            // Drops only the separator added after the final element. Because split keeps the
            // trailing empty element, the original ending newline is still present.
            newCode.setLength(newCode.length() - lineSeparator.length());
        }

        return newCode.toString();
	}
}
