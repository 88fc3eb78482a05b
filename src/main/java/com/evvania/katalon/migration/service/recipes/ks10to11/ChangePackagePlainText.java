/*
 * Rewrites one package name to another inside plain-text files as an OpenRewrite recipe, with the
 * no-argument form mapping cucumber.api to io.cucumber. The visitor returned by getVisitor reads
 * the two fields fixed at construction, skips any text lacking the old name, and hands the actual
 * substitution to PlainTextRecipeHelper.replacePackage.
 */
package com.evvania.katalon.migration.service.recipes.ks10to11;

import com.evvania.katalon.migration.service.PlainTextRecipeHelper;

import org.openrewrite.ExecutionContext;
import org.openrewrite.NlsRewrite;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recipe to replace package names in plain text files.
 * By default it migrates Cucumber 6.x (cucumber.api) to Cucumber 7.x (io.cucumber).
 */
public class ChangePackagePlainText extends Recipe {

    private static Logger logger = LoggerFactory.getLogger(ChangePackagePlainText.class);

    private final String oldPackageName;
    private final String newPackageName;

    public ChangePackagePlainText() {
        this("cucumber.api", "io.cucumber");
    }

    /**
     * Both names are stored as given and reused by the description, display name and visitor.
     */
    public ChangePackagePlainText(String oldPackageName, String newPackageName) {
        this.oldPackageName = oldPackageName;
        this.newPackageName = newPackageName;
    }

    @NlsRewrite.Description
    public String getDescription() {
        return "Replace package \"" + oldPackageName + "\" with \"" + newPackageName + "\" in plain text files.";
    }

    @NlsRewrite.DisplayName
    public String getDisplayName() {
        return "Change package from \"" + oldPackageName + "\" to \"" + newPackageName + "\" in plain text";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new PlainTextVisitor<ExecutionContext>() {
            @Override
            public PlainText visitText(PlainText text, ExecutionContext ctx) {
                String content = text.getText();

                // Early exit if package not present
                if (!content.contains(oldPackageName)) {
                    // A file without the old name as a plain substring is returned as is and the
                    // helper is never called.
                    return text;
                }

                // Use the helper to replace the package
                String newContent = PlainTextRecipeHelper.replacePackage(content, oldPackageName, newPackageName);

                // When the helper changes nothing, the original instance is returned, so
                // OpenRewrite records no change for the file.
                if (!newContent.equals(content)) {
                    logger.info("Replaced package \"{}\" with \"{}\" in plain text file",
                            oldPackageName, newPackageName);
                    return text.withText(newContent);
                }

                return text;
            }
        };
    }
}
