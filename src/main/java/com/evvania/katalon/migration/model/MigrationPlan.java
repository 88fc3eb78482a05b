/*
 * Holds a named migration between two versions, the OpenRewrite recipes that carry it out, and a
 * documentation link. The name, versions and link are plain bean properties, while the four recipe
 * fields are marked @JsonIgnore, so Jackson skips them in both directions. A plan read from JSON
 * therefore has null recipes until the setters attach them. MigrationProgressPart reads the from
 * and to versions to build its header text.
 */
package com.evvania.katalon.migration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.openrewrite.Recipe;

public class MigrationPlan {

    private String name;

    private String fromVersion;

    private String toVersion;

    @JsonIgnore
    private Recipe groovyNonAstRecipe;

    @JsonIgnore
    private Recipe groovyAstRecipe;

    @JsonIgnore
    private Recipe scanningRecipe;

    @JsonIgnore
    private Recipe jsonPropertiesRecipe;
    
    private String documentationLink;

    public String getName() {
        return name;
    }
    public Recipe getGroovyNonAstRecipe() {
        return groovyNonAstRecipe;
    }
    /**
     * Stores into groovyNonAstRecipe despite the parameter name.
     */
    public void setGroovyNonAstRecipe(Recipe plainTextRecipe) {
        this.groovyNonAstRecipe = plainTextRecipe;
    }
    public Recipe getGroovyAstRecipe() {
        return groovyAstRecipe;
    }
    public void setGroovyAstRecipe(Recipe groovyAstRecipe) {
        this.groovyAstRecipe = groovyAstRecipe;
    }
    public Recipe getScanningRecipe() {
        return scanningRecipe;
    }
    public void setScanningRecipe(Recipe scanningRecipe) {
        this.scanningRecipe = scanningRecipe;
    }
    public Recipe getJsonPropertiesRecipe() {
        return jsonPropertiesRecipe;
    }
    public void setJsonPropertiesRecipe(Recipe jsonPropertiesRecipe) {
        this.jsonPropertiesRecipe = jsonPropertiesRecipe;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFromVersion() {
        return fromVersion;
    }
    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }
    public String getToVersion() {
        return toVersion;
    }
    public void setToVersion(String toVersion) {
        this.toVersion = toVersion;
    }
    public String getDocumentationLink() {
        return documentationLink;
    }
    public void setDocumentationLink(String documentationLink) {
        this.documentationLink = documentationLink;
    }
}
