package com.lorsatia.api;

/**
 * Thrown when the parser does not take a property.
 */
public class ParserPropertyException extends CategorizedException {

    public ParserPropertyException(String name, Exception cause) {
        super(name, cause);
    }
}
