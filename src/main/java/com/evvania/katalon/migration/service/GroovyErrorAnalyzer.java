package com.evvania.katalon.migration.service;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrewrite.ParseExceptionResult;
import org.openrewrite.SourceFile;
import org.openrewrite.tree.ParseError;

/**
 * Tells whether a parsed Groovy file can go through the AST recipes. Parse warnings, such as
 * classes the empty classpath cannot resolve, are not errors.
 */
public class GroovyErrorAnalyzer {

	private static final Pattern LINE_PATTERN = Pattern.compile("\\bline[: ]+(\\d+)");

	/**
	 * Null when the file parsed into a usable tree; otherwise what went wrong.
	 */
	public static ParseErrorDetails extractErrorInfo(SourceFile sourceFile) {
		Optional<ParseExceptionResult> exceptionResult = sourceFile.getMarkers().findFirst(ParseExceptionResult.class);
		if (exceptionResult.isEmpty()) {
			// Without an exception marker, a ParseError still counts as failed. Any other tree is
			// usable even with warnings.
			return sourceFile instanceof ParseError ? new ParseErrorDetails("ParseError", "not parsed", null) : null;
		}
		String message = exceptionResult.get().getMessage();
		Matcher lineMatcher = LINE_PATTERN.matcher(message);
		Integer line = lineMatcher.find() ? Integer.valueOf(lineMatcher.group(1)) : null;
		// Only the first line of the message is kept.
		return new ParseErrorDetails(exceptionResult.get().getExceptionType(), message.lines().findFirst().orElse(""),
				line);
	}

	public static class ParseErrorDetails {

		private final String exceptionType;

		private final String message;

		private final Integer line;

		public ParseErrorDetails(String exceptionType, String message, Integer line) {
			this.exceptionType = exceptionType;
			this.message = message;
			this.line = line;
		}

		@Override
		public String toString() {
			// The type is not repeated when the message already names it.
			String text = message.contains(exceptionType) ? message : exceptionType + ": " + message;
			return text + (line != null ? " (line " + line + ")" : "");
		}
	}
}
