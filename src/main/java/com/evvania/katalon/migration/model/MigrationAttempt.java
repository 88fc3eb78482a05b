/*
 * Records one migration run of a project: its identity, a per-attempt directory layout, a status,
 * and file and problem counts, persisted as attempt.json inside that directory. The static methods
 * scan a project's attempts directory, read each attempt.json with Jackson and keep only attempts
 * whose status allows a revert and whose backup folder exists. A new attempt starts at INIT;
 * status moves through changeAndSaveStatus, which saves on every accepted move and refuses all
 * moves once CANCELLED. Entries collected with addEntry feed calculateStats but are not written to
 * the JSON file, while the problem-count updates save immediately.
 */
package com.evvania.katalon.migration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationAttempt {

    /**
     * Name of the metadata file in each attempt directory; both the save and the static loaders
     * use it, so changing it hides earlier attempts from the loaders.
     */
    private static final String METADATA_JSON_FILE_NAME = "attempt.json";

    /**
     * Only DRY_RUN_COMPLETED allows apply; APPLYING, APPLIED, APPLY_FAILED, CANCELLED and REVERTED
     * allow revert; INIT allows neither.
     */
    public enum Status {
        INIT,
        DRY_RUN_COMPLETED,
        APPLYING,
        APPLIED,
        APPLY_FAILED,
        REVERTED,
        CANCELLED,
    }

    /**
     * Unknown properties are skipped when reading, so a Stats block carrying extra fields still
     * loads.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stats {

        private int numGroovyAstFiles;

        private int numGroovyNonAstFiles;

        private int numGroovyAstFileChanges;

        private int numGroovyNonAstFileChanges;

        private int numJsonPropertiesFiles;

        private int numJsonPropertiesFileChanges;

        /**
         * Problem counts are filled by the two problem-update methods of the outer class, not by
         * calculateStats, and neither the total nor the tracking map includes them.
         */
        private int numProblemsErrorBefore;
        private int numProblemsWarningBefore;
        private int numProblemsErrorAfter;
        private int numProblemsWarningAfter;

        @JsonIgnore
        public int getTotalFileChanges() {
            return numGroovyAstFileChanges + numGroovyNonAstFileChanges + numJsonPropertiesFileChanges;
        }
        
        /**
         * Returns an immutable map of the six file counts under fixed keys; the four problem
         * counts are not included.
         */
        public Map<String, Integer> toTrackingProps() {
            return Map.of(
                    "groovy_ast_files", numGroovyAstFiles,
                    "groovy_non_ast_files", numGroovyNonAstFiles,
                    "json_properties_files", numJsonPropertiesFiles,
                    "groovy_ast_file_changed", numGroovyAstFileChanges,
                    "groovy_non_ast_files_changed", numGroovyNonAstFileChanges,
                    "json_properties_files_changed", numJsonPropertiesFileChanges
            );
        }
        
        public int getNumGroovyAstFiles() {
            return numGroovyAstFiles;
        }

        public void setNumGroovyAstFiles(int numAstParsedFiles) {
            this.numGroovyAstFiles = numAstParsedFiles;
        }

        public int getNumGroovyNonAstFiles() {
            return numGroovyNonAstFiles;
        }

        public void setNumGroovyNonAstFiles(int numPlainTextFiles) {
            this.numGroovyNonAstFiles = numPlainTextFiles;
        }

        public int getNumGroovyAstFileChanges() {
            return numGroovyAstFileChanges;
        }

        public void setNumGroovyAstFileChanges(int numAstFileChanges) {
            this.numGroovyAstFileChanges = numAstFileChanges;
        }

        public int getNumGroovyNonAstFileChanges() {
            return numGroovyNonAstFileChanges;
        }

        public void setNumGroovyNonAstFileChanges(int numPlainTextFileChanges) {
            this.numGroovyNonAstFileChanges = numPlainTextFileChanges;
        }

        public int getNumJsonPropertiesFiles() {
            return numJsonPropertiesFiles;
        }

        public void setNumJsonPropertiesFiles(int numJsonPropertiesFiles) {
            this.numJsonPropertiesFiles = numJsonPropertiesFiles;
        }

        public int getNumJsonPropertiesFileChanges() {
            return numJsonPropertiesFileChanges;
        }

        public void setNumJsonPropertiesFileChanges(int numJsonPropertiesFileChanges) {
            this.numJsonPropertiesFileChanges = numJsonPropertiesFileChanges;
        }

        public int getNumProblemsErrorBefore() {
            return numProblemsErrorBefore;
        }

        public void setNumProblemsErrorBefore(int numProblemsErrorBefore) {
            this.numProblemsErrorBefore = numProblemsErrorBefore;
        }

        public int getNumProblemsWarningBefore() {
            return numProblemsWarningBefore;
        }

        public void setNumProblemsWarningBefore(int numProblemsWarningBefore) {
            this.numProblemsWarningBefore = numProblemsWarningBefore;
        }

        public int getNumProblemsErrorAfter() {
            return numProblemsErrorAfter;
        }

        public void setNumProblemsErrorAfter(int numProblemsErrorAfter) {
            this.numProblemsErrorAfter = numProblemsErrorAfter;
        }

        public int getNumProblemsWarningAfter() {
            return numProblemsWarningAfter;
        }

        public void setNumProblemsWarningAfter(int numProblemsWarningAfter) {
            this.numProblemsWarningAfter = numProblemsWarningAfter;
        }
    }

    private String attemptId;
    private String projectUuid;
    private String projectRootPath;
    private String projectNameId;
    private MigrationPlan migrationPlan;
    /**
     * Initialized here so an attempt made with the no-arg constructor, as Jackson does, still has
     * non-null stats unless the JSON supplies something else.
     */
    private Stats stats = new Stats();
    private Path migrationAttemptDirPath;
    private Path metadataJsonPath;
    private Path backupPath;
    private Path logFilePath;
    private Path diffFilePath;
    private Path beforeMigrationCompileResultPath;
    private Path afterMigrationCompileResultPath;
    private Date startTime;
    @JsonIgnore
    private List<MigrationEntry> entries;
    /**
     * volatile so isCancelled and canRevert called from another thread see a status written under
     * the lock in changeAndSaveStatus.
     */
    private volatile Status status;
    private String errorMessage;

    public MigrationAttempt() {
    }

    /**
     * Builds every path from one timestamp-based id, giving the layout <projects
     * dir>/<uuid>/migration-attempts/<id>/ with attempt.json, backup, migration.log, diff.txt and
     * the two compile-result files; nothing is created on disk until a save.
     */
    public MigrationAttempt(ProjectEntity projectEntity, MigrationPlan migrationPlan) {
        Date now = new Date();
        // The id is the start time in epoch milliseconds, so two attempts created in the same
        // millisecond for the same project get the same id and directory.
        this.attemptId = String.valueOf(now.toInstant().toEpochMilli());
        this.projectUuid = projectEntity.getUUID();
        this.projectRootPath = projectEntity.getFolderLocation();
        // Every file separator and colon becomes '%'; with "/" as separator, "/home/u/proj"
        // becomes "%home%u%proj".
        this.projectNameId = projectEntity.getLocation().toString().replace(File.separator, "%").replace(":", "%");
        this.migrationPlan = migrationPlan;
        this.startTime = now;
        this.status = Status.INIT;
        this.entries = new ArrayList<>();

        String migrationAttemptDir = getMigrationAttemptsDir(projectEntity.getUUID()) + File.separator + this.attemptId;

        this.migrationAttemptDirPath = Path.of(migrationAttemptDir);
        this.metadataJsonPath = Path.of(migrationAttemptDir, METADATA_JSON_FILE_NAME);
        this.backupPath = Path.of(migrationAttemptDir, "backup");
        this.logFilePath = Path.of(migrationAttemptDir, "migration.log");
        this.diffFilePath = Path.of(migrationAttemptDir, "diff.txt");
        this.beforeMigrationCompileResultPath = Path.of(migrationAttemptDir, "before-migration-compile-result.txt");
        this.afterMigrationCompileResultPath = Path.of(migrationAttemptDir, "after-migration-compile-result.txt");
        this.setStats(new Stats());
    }

    /**
     * Per-project root holding one subdirectory per attempt; the constructor and both static
     * scanners share it, so they always agree on where attempts live.
     */
    private static String getMigrationAttemptsDir(String projectUUID) {
        return GlobalStringConstants.KATALON_PROJECTS_DIR + File.separator + projectUUID + File.separator
                + "migration-attempts";
    }

    /**
     * Returns up to 20 revertable attempts, newest first; a missing attempts directory gives an
     * empty list, and a listing failure is printed with the attempts gathered so far kept.
     */
    public static List<MigrationAttempt> loadMigrationAttempts(ProjectEntity projectEntity) {
        List<MigrationAttempt> attempts = new ArrayList<>();

        Path attemptsDirPath = Path.of(getMigrationAttemptsDir(projectEntity.getUUID()));

        if (Files.exists(attemptsDirPath) && Files.isDirectory(attemptsDirPath)) {
            try (Stream<Path> attemptDirs = Files.list(attemptsDirPath)) {
                attemptDirs
                        .filter(Files::isDirectory)
                        .forEach(attemptDir -> {
                            // Returns null for unreadable, non-revertable or backup-less attempts,
                            // so those are skipped rather than stopping the scan.
                            MigrationAttempt attempt = safelyGetRevertableAttemptFromJsonFile(attemptDir);
                            if (attempt != null) {
                                attempts.add(attempt);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

            // sort by startTime, most recent first
            attempts.sort((a, b) -> {
                // Attempts with no start time sort after all dated ones; dated ones compare in
                // reverse, so later times come first.
                if (a.getStartTime() == null && b.getStartTime() == null)
                    return 0;
                if (a.getStartTime() == null)
                    return 1; // attempts without a start time go last
                if (b.getStartTime() == null)
                    return -1; // attempts without a start time go last

                return b.getStartTime().compareTo(a.getStartTime());
            });

            // subList returns a view of the sorted list, not a copy; with 25 attempts this keeps
            // the 20 newest.
            return attempts.subList(0, Math.min(attempts.size(), 20)); // return at most 20
        }

        return attempts;
    }

    /**
     * Applies the same revertable test as loadMigrationAttempts without building a list.
     */
    public static boolean hasAtLeastOneRevertableAttempt(ProjectEntity projectEntity) {
        Path attemptsDirPath = Path.of(getMigrationAttemptsDir(projectEntity.getUUID()));
        if (Files.exists(attemptsDirPath) && Files.isDirectory(attemptsDirPath)) {
            // A lambda can't assign a local variable, so the flag lives in an AtomicBoolean.
            AtomicBoolean found = new AtomicBoolean(false);
            try (Stream<Path> attemptDirs = Files.list(attemptsDirPath)) {
                attemptDirs
                        .filter(Files::isDirectory)
                        .forEach(attemptDir -> {
                            // forEach can't break, so after the first hit the rest of the
                            // directories are visited but no more JSON files are read.
                            if (found.get()) {
                                return;
                            }

                            MigrationAttempt attempt = safelyGetRevertableAttemptFromJsonFile(attemptDir);
                            if (attempt != null) {
                                found.set(true);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

            return found.get();
        }

        return false;
    }

    /**
     * Any failure, such as a missing attempt.json or malformed JSON, is printed to standard output
     * and gives null, the same result as a non-revertable attempt.
     */
    private static MigrationAttempt safelyGetRevertableAttemptFromJsonFile(Path attemptDir) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            MigrationAttempt attempt = mapper.readValue(attemptDir.resolve(METADATA_JSON_FILE_NAME).toFile(),
                    MigrationAttempt.class);

            // Both checks are needed: the status must allow a revert and the backup folder on disk
            // must still exist.
            if (attempt.canRevert() && Files.exists(attempt.getBackupPath())) {
                return attempt;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Writes this object, including stats but not entries, to attempt.json; any failure is
     * swallowed, so callers get no signal that the file was not written.
     */
    public void safelySaveToJsonFile() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            Path parent = metadataJsonPath.getParent();
            if (parent != null) {
                try {
                    // Creates the attempt directory on the first save, because the constructor
                    // only builds paths.
                    Files.createDirectories(parent);
                } catch (Exception ex) {
                    // ignored, the write below reports nothing either
                }
            }

            mapper.writeValue(metadataJsonPath.toFile(), this);
        } catch (Exception e) {
            // saving is best effort
        }
    }

    public boolean isCancelled() {
        if (status == Status.CANCELLED) {
            return true;
        }

        return false;
    }

    public boolean canRevert() {
        if (status == Status.APPLIED || status == Status.APPLYING || status == Status.APPLY_FAILED
                || status == Status.CANCELLED || status == Status.REVERTED) {
            return true;
        }

        return false;
    }

    /**
     * Only a finished dry run can be applied; any other status, including INIT, returns false.
     */
    public boolean canApply() {
        if (status == Status.DRY_RUN_COMPLETED) {
            return true;
        }

        return false;
    }

    /**
     * CANCELLED is terminal: later transitions are refused and return false, with nothing saved.
     * Any other move is saved at once. Synchronized, so a cancel from another thread is never
     * overwritten by a move that checked the status before it.
     */
    public synchronized boolean changeAndSaveStatus(Status newStatus) {
        if (this.status == Status.CANCELLED) {
            // a cancelled attempt keeps its status
            return false;
        }

        // The save happens while the lock is held, so concurrent moves reach the file in the same
        // order they change the status.
        this.status = newStatus;
        this.safelySaveToJsonFile();
        return true;
    }

    public MigrationEntry addEntry(MigrationEntry entry) {
        this.entries.add(entry);
        return entry;
    }

    /**
     * Recounts files and changes from the in-memory entries, replacing the six file counts each
     * time; it does not save, so the counts reach attempt.json only at the next save.
     */
    public void calculateStats() {
        int groovyAstFiles = 0;
        int groovyNonAstFiles = 0;
        int jsonPropertiesFiles = 0;

        int groovyAstFileChanges = 0;
        int groovyNonAstFileChanges = 0;
        int jsonPropertiesFileChanges = 0;

        // Entries of any other syntax type add to no count.
        for (var entry : entries) {
            if (entry.getSourceFileSyntaxType() == MigrationEntry.SourceFileSyntaxType.GROOVY_AST) {
                groovyAstFiles++;
                // Only CHANGED counts as a change: 3 GROOVY_AST entries, 2 of them CHANGED, give 3
                // AST files and 2 AST changes.
                if (entry.getStatus() == MigrationEntry.Status.CHANGED) {
                    groovyAstFileChanges++;
                }
            } else if (entry.getSourceFileSyntaxType() == MigrationEntry.SourceFileSyntaxType.GROOVY_NON_AST) {
                groovyNonAstFiles++;
                if (entry.getStatus() == MigrationEntry.Status.CHANGED) {
                    groovyNonAstFileChanges++;
                }
            } else if (entry.getSourceFileSyntaxType() == MigrationEntry.SourceFileSyntaxType.JSON_PROPERTIES) {
                jsonPropertiesFiles++;
                if (entry.getStatus() == MigrationEntry.Status.CHANGED) {
                    jsonPropertiesFileChanges++;
                }
            }
        }

        this.stats.setNumGroovyAstFiles(groovyAstFiles);
        this.stats.setNumGroovyNonAstFiles(groovyNonAstFiles);
        this.stats.setNumJsonPropertiesFiles(jsonPropertiesFiles);

        this.stats.setNumGroovyAstFileChanges(groovyAstFileChanges);
        this.stats.setNumGroovyNonAstFileChanges(groovyNonAstFileChanges);
        this.stats.setNumJsonPropertiesFileChanges(jsonPropertiesFileChanges);
    }

    /**
     * A null list leaves stats and the file untouched; otherwise it counts severities by exact
     * string match and saves at once.
     */
    public void updateProblemStatsBeforeMigration(List<ProblemMarkerInfo> problems) {
        if (problems == null) {
            return;
        }

        // Severities other than exactly "ERROR" or "WARNING" count toward neither: ERROR, WARNING,
        // INFO, ERROR gives 2 errors and 1 warning.
        int errors = (int) problems.stream().filter(p -> "ERROR".equals(p.getSeverity())).count();
        int warnings = (int) problems.stream().filter(p -> "WARNING".equals(p.getSeverity())).count();

        this.stats.setNumProblemsErrorBefore(errors);
        this.stats.setNumProblemsWarningBefore(warnings);
        this.safelySaveToJsonFile();
    }

    /**
     * Same counting as the before-migration update, written to the after counters and saved at
     * once; a null list changes nothing.
     */
    public void updateProblemStatsAfterMigration(List<ProblemMarkerInfo> problems) {
        if (problems == null) {
            return;
        }

        int errors = (int) problems.stream().filter(p -> "ERROR".equals(p.getSeverity())).count();
        int warnings = (int) problems.stream().filter(p -> "WARNING".equals(p.getSeverity())).count();

        this.stats.setNumProblemsErrorAfter(errors);
        this.stats.setNumProblemsWarningAfter(warnings);
        this.safelySaveToJsonFile();
    }

    public String getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(String attemptId) {
        this.attemptId = attemptId;
    }

    public MigrationPlan getMigrationPlan() {
        return migrationPlan;
    }

    public void setMigrationPlan(MigrationPlan migrationPlan) {
        this.migrationPlan = migrationPlan;
    }

    public Path getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(Path backupPath) {
        this.backupPath = backupPath;
    }

    public List<MigrationEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<MigrationEntry> entries) {
        this.entries = entries;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Path getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(Path logFilePath) {
        this.logFilePath = logFilePath;
    }

    public Path getDiffFilePath() {
        return diffFilePath;
    }

    public void setDiffFilePath(Path diffFilePath) {
        this.diffFilePath = diffFilePath;
    }

    public Path getBeforeMigrationCompileResultPath() {
        return beforeMigrationCompileResultPath;
    }

    public void setBeforeMigrationCompileResultPath(Path beforeMigrationCompileResultPath) {
        this.beforeMigrationCompileResultPath = beforeMigrationCompileResultPath;
    }

    public Path getAfterMigrationCompileResultPath() {
        return afterMigrationCompileResultPath;
    }

    public void setAfterMigrationCompileResultPath(Path afterMigrationCompileResultPath) {
        this.afterMigrationCompileResultPath = afterMigrationCompileResultPath;
    }

    public Path getMetadataJsonPath() {
        return metadataJsonPath;
    }

    public void setMetadataJsonPath(Path metadataJsonPath) {
        this.metadataJsonPath = metadataJsonPath;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getProjectUuid() {
        return projectUuid;
    }

    public void setProjectUuid(String projectUuid) {
        this.projectUuid = projectUuid;
    }

    public String getProjectRootPath() {
        return projectRootPath;
    }

    public void setProjectRootPath(String projectRootPath) {
        this.projectRootPath = projectRootPath;
    }

    public String getProjectNameId() {
        return projectNameId;
    }

    public void setProjectNameId(String projectNameId) {
        this.projectNameId = projectNameId;
    }

    /**
     * Jackson uses this annotated setter for the "stats" property, so a null stats value in the
     * JSON becomes a fresh Stats with zero counts.
     */
    @JsonSetter("stats")
    public void setStatsSafe(Stats stats) {
        try {
            this.stats = stats != null ? stats : new Stats();
        } catch (Exception e) {
            this.stats = new Stats(); // fallback
        }
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * Plain setter with no null check, unlike the JSON setter above.
     */
    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public Path getMigrationAttemptDirPath() {
        return migrationAttemptDirPath;
    }

    public void setMigrationAttemptDirPath(Path migrationAttemptDirPath) {
        this.migrationAttemptDirPath = migrationAttemptDirPath;
    }
}
