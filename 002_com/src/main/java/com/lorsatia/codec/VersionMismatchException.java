package com.lorsatia.codec;

/**
 * The licence covers an older version of the product than the one running.
 */
public class VersionMismatchException extends ConfigFailure {

    public VersionMismatchException(String licensedVersion, String productVersion) {
        super(licensedVersion + " " + productVersion);
    }
}
