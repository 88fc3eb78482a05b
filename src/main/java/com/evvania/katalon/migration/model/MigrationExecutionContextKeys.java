package com.evvania.katalon.migration.model;

/**
 * Holds the shared key names that recipes read from the OpenRewrite execution context.
 */
public class MigrationExecutionContextKeys {
    
    /**
     * An execution context key for a OpenRewrite recipe. The recipe can use this key to know
     * whether the current project has any Cucumber files or not
     */
    public static final String PROJECT_HAS_CUCUMBER_FILES = "PROJECT_HAS_CUCUMBER_FILES";
}
