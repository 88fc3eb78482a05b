/*
 * Records the result of migrating one source file: its path, the kind of syntax it was processed
 * as, and whether it stayed unchanged, was changed, or failed. The three static factories set the
 * status along with the matching payload: a diff and the OpenRewrite Result for a changed file, or
 * an error message for a failure. isNewlyAdded and getModifiedByRecipeNames both read the stored
 * Result, so they return false or an empty list for any entry built without one.
 */
package com.evvania.katalon.migration.model;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.openrewrite.Result;

public class MigrationEntry {

    public enum Status {
        UNCHANGED,
        CHANGED,
        ERROR
    }
    
    public enum SourceFileSyntaxType {
        
        GROOVY_AST,
        
        GROOVY_NON_AST,
        
        JSON_PROPERTIES
    }

    private Path filePath;

    private SourceFileSyntaxType sourceFileSyntaxType;

    private String diffContent; // Used for diff view
    private Result rawResult;
    private String errorMessage;

    private Status status;

    /**
     * Status is not set here and stays null until setStatus is called; the factories below always
     * set it right after construction.
     */
    public MigrationEntry(Path filePath, SourceFileSyntaxType sourceFileSyntaxType, String diffContent) {
        this.filePath = filePath;
        this.sourceFileSyntaxType = sourceFileSyntaxType;
        this.diffContent = diffContent;
    }

    public static MigrationEntry unchanged(Path filePath, SourceFileSyntaxType sourceFileSyntaxType) {
        MigrationEntry entry = new MigrationEntry(filePath, sourceFileSyntaxType, null);
        entry.setStatus(Status.UNCHANGED);
        return entry;
    }

    public static MigrationEntry changed(Path filePath, SourceFileSyntaxType sourceFileSyntaxType, Result rawResult) {
        // The diff is computed once, from the Result given here; a null Result leaves diffContent
        // null, and a later setRawResult does not recompute it.
        MigrationEntry entry = new MigrationEntry(filePath, sourceFileSyntaxType, rawResult != null ? rawResult.diff() : null);
        entry.setStatus(Status.CHANGED);
        entry.setRawResult(rawResult);
        return entry;
    }

    public static MigrationEntry error(Path filePath, SourceFileSyntaxType sourceFileSyntaxType, String errorMessage) {
        MigrationEntry entry = new MigrationEntry(filePath, sourceFileSyntaxType, null);
        entry.setStatus(Status.ERROR);
        entry.setErrorMessage(errorMessage);
        return entry;
    }

    public Path getFilePath() {
        return filePath;
    }
    public void setFilePath(Path filePath) {
        this.filePath = filePath;
    }
    public String getDiffContent() {
        return diffContent;
    }
    public void setDiffContent(String diffContent) {
        this.diffContent = diffContent;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public Status getStatus() {
        return status;
    }
    public void setStatus(Status status) {
        this.status = status;
    }
    public Result getRawResult() {
        return rawResult;
    }
    public void setRawResult(Result rawResult) {
        this.rawResult = rawResult;
    }
    public boolean isNewlyAdded() {
        // A changed entry counts as newly added when its Result has no before-state, meaning the
        // file exists only after the run; any other status or a missing Result gives false.
        if (status == Status.CHANGED && rawResult != null && rawResult.getBefore() == null) {
            return true;
        }
        return false;
    }

    public List<String> getModifiedByRecipeNames() {
        if (rawResult == null) {
            return List.of();
        }
        // Maps each recipe descriptor that made changes to its instance name, keeping the Result's
        // order; the empty List.of() returned above is immutable.
        return rawResult.getRecipeDescriptorsThatMadeChanges().stream().map(rd -> rd.getInstanceName()).collect(Collectors.toList());
    }

    public SourceFileSyntaxType getSourceFileSyntaxType() {
        return sourceFileSyntaxType;
    }

    public void setSourceFileSyntaxType(SourceFileSyntaxType sourceFileSyntaxType) {
        this.sourceFileSyntaxType = sourceFileSyntaxType;
    }
}
