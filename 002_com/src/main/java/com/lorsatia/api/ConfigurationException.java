package com.lorsatia.api;

/**
 * Thrown when the comparator's licence cannot be loaded.
 */
public class ConfigurationException extends CategorizedException {

    public ConfigurationException(String description) {
        super(description);
    }
}
