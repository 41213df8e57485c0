/*
 * Maps each push template style to the wire name it carries; toString returns that name and
 * fromString turns it back into the constant.
 */
package com.fenvalor.PushTemplate;

public enum TemplateType {
    BASIC("stylized_basic"),
    CAROUSEL("carousel"),
    RATING("rating"),
    TIMER("timer"),
    ZERO_BEZEL("zero_bezel");

    private final String templateType;

    TemplateType(String templateType) {
        this.templateType = templateType;
    }

    @Override
    public String toString() {
        return templateType;
    }

    /**
     * Any unknown name gives null rather than an exception, while a null argument makes the string
     * switch throw NullPointerException.
     */
    public static TemplateType fromString(String type) {
        switch (type) {
            case "stylized_basic":
                return BASIC;
            case "carousel":
                return CAROUSEL;
            case "rating":
                return RATING;
            case "timer":
                return TIMER;
            case "zero_bezel":
                return ZERO_BEZEL;
            default:
                return null;
        }
    }
}
