package com.evvania.katalon.migration.model;

/**
 * Describes a problem marker: message, line, file and severity.
 */
public class ProblemMarkerInfo {
    private final String message;
    private final int lineNumber;
    private final String filePath;
    private final String severity;

    /**
     * The line number is used only in toString; no getter exposes it.
     */
    public ProblemMarkerInfo(String message, int lineNumber, String filePath, String severity) {
        this.message = message;
        this.lineNumber = lineNumber;
        this.filePath = filePath;
        this.severity = severity;
    }

    public String getMessage() {
        return message;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        // Example: "[ERROR] Unexpected token (Line 12) in Foo.groovy".
        return String.format("[%s] %s (Line %d) in %s", severity, message, lineNumber, filePath);
    }
}
