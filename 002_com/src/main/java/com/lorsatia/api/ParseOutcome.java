package com.lorsatia.api;

/**
 * What a parse that ran in its own thread ended with: the exception it threw, if any.
 */
class ParseOutcome {

    private CategorizedException exception;
    private RuntimeException runtimeException;

    void setException(CategorizedException exception) {
        this.exception = exception;
    }

    boolean hasException() {
        return exception != null;
    }

    CategorizedException getException() {
        return exception;
    }

    void setRuntimeException(RuntimeException runtimeException) {
        this.runtimeException = runtimeException;
    }

    boolean hasRuntimeException() {
        return runtimeException != null;
    }

    RuntimeException getRuntimeException() {
        return runtimeException;
    }
}
