package com.miroro.platform.services.scm.enums;

/**
 * Enum to represent and identify the type of configuration.
 * 
 *
 */
public enum ConfigType {
    /**
     * Each constant carries a readable label returned by getDescription.
     */
    TYPED("Typed Configuration"), PROPERTIES("Properties Configuration");

    String description;

    private ConfigType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


}
