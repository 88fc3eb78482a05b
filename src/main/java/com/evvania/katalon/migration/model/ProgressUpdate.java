/*
 * Carries one event from a migration run to a listener such as MigrationProgressPart. The private
 * constructor is reached only through four factories; each sets the UpdateType and fills exactly
 * the one Optional that belongs to it, leaving the others empty. A consumer switches on getType
 * and then reads that Optional. ProgressInfo is a mutable counter of processed files that the
 * producer advances and hands over through percentChanged.
 */
package com.evvania.katalon.migration.model;

import java.util.Optional;

public class ProgressUpdate {

    public enum UpdateType {
        PERCENT_CHANGED,
        LOG_APPENDED,
        MODIFIED_FILE_APPENDED,
        MIGRATION_STATUS_CHANGED
    }

    public static class ProgressInfo {
        private int nFilesProcessed;

        private int nTotalFiles;

        public ProgressInfo(int nTotalFiles) {
            // Clamps the total to at least 1 so getPercent never divides by zero; for example, a
            // total of 0 becomes 1, so the percent stays 0.0 until one increment makes it 1.0.
            this.nTotalFiles = Math.max(nTotalFiles, 1);
            this.nFilesProcessed = 0;
        }

        /**
         * Returns the same instance, so an increment can be passed straight into percentChanged.
         */
        public ProgressInfo increaseFilesProcessed() {
            // Counting stops at the total, so extra calls never push the percent above 1.0; with 3
            // total files, a fourth call still leaves 3/3.
            if (this.nFilesProcessed < this.nTotalFiles) {
                this.nFilesProcessed++;
            }
            return this;
        }

        public double getPercent() {
            return (double) nFilesProcessed / Math.max(nTotalFiles, 1);
        }

        public int getnFilesProcessed() {
            return nFilesProcessed;
        }

        public int getnTotalFiles() {
            return nTotalFiles;
        }
    }


    private final UpdateType type;

    /**
     * The ProgressInfo is held by reference, so if the producer keeps incrementing it, a listener
     * that reads it later sees the newer counts.
     */
    private final Optional<ProgressInfo> progressInfo;

    private final Optional<String> logMessage;

    private final Optional<String> modifiedFile;

    private final Optional<MigrationAttempt.Status> migrationStatus;
    
    private ProgressUpdate(UpdateType type, Optional<ProgressInfo> progressInfo, Optional<String> logMessage, Optional<String> modifiedFile, Optional<MigrationAttempt.Status> migrationStatus) {
        this.type = type;
        this.progressInfo = progressInfo;
        this.logMessage = logMessage;
        this.modifiedFile = modifiedFile;
        this.migrationStatus = migrationStatus;
    }

    /**
     * Optional.of rejects null, so every factory throws NullPointerException for a null argument
     * instead of building an update with an empty payload.
     */
    public static ProgressUpdate percentChanged(ProgressInfo progressInfo) {
        return new ProgressUpdate(UpdateType.PERCENT_CHANGED, Optional.of(progressInfo), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static ProgressUpdate logAppended(String logMessage) {
        return new ProgressUpdate(UpdateType.LOG_APPENDED,  Optional.empty(), Optional.of(logMessage), Optional.empty(), Optional.empty());
    }

    public static ProgressUpdate modifiedFileAppended(String modifiedFile) {
        return new ProgressUpdate(UpdateType.MODIFIED_FILE_APPENDED, Optional.empty(), Optional.empty(), Optional.of(modifiedFile), Optional.empty());
    }

    public static ProgressUpdate migrationStatusChanged(MigrationAttempt.Status status) {
        return new ProgressUpdate(UpdateType.MIGRATION_STATUS_CHANGED, Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(status));
    }

    public UpdateType getType() {
        return type;
    }

    public Optional<ProgressInfo> getProgressInfo() {
        return progressInfo;
    }

    public Optional<String> getLogMessage() {
        return logMessage;
    }

    public Optional<String> getModifiedFile() {
        return modifiedFile;
    }

    public Optional<MigrationAttempt.Status> getMigrationStatus() {
        return migrationStatus;
    }
}
