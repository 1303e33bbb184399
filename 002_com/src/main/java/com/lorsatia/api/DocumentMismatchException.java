package com.lorsatia.api;

/**
 * Thrown when the root elements of the two documents differ.
 */
public class DocumentMismatchException extends CategorizedException {

    public DocumentMismatchException(String firstDocument, String secondDocument, String firstName, String secondName) {
        super(firstDocument + " " + firstName + " " + secondDocument + " " + secondName);
    }
}
