/*
 * Read-only holder for one gamification game's id, code, name and source URL; with private fields,
 * no setters and no constructor, its values can only be filled reflectively.
 */
package com.fenvalor;

public class GamificationGame {
    private String id;
    private String code;
    private String name;
    private String sourceUrl;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
