package com.lorsatia.core;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Passes the warnings and errors of the parser of a compared document to the comparison's
 * listener. A fatal error ends the parse; the loader reports it.
 */
public class ComparisonErrorHandler implements ErrorHandler {

    private final ComparisonListener listener;
    private boolean errorsSeen;

    public ComparisonErrorHandler(ComparisonListener listener) {
        this.listener = listener;
    }

    public void warning(SAXParseException exception) throws SAXException {
        try {
            listener.onWarning(new CategorizedException(exception));
        } catch (CategorizedException e) {
            throw new SAXException(e);
        }
    }

    public void error(SAXParseException exception) throws SAXException {
        errorsSeen = true;
        try {
            listener.onError(new CategorizedException(exception));
        } catch (CategorizedException e) {
            throw new SAXException(e);
        }
    }

    /** True if an error was reported. */
    public boolean hasErrors() {
        return errorsSeen;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }
}
