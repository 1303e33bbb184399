// Stand-in for the XMLmind spell-check engine (com.xmlmind.spellcheck.engine.SpellException), which no registry serves.
package com.xmlmind.spellcheck.engine;

public class SpellException extends Exception {

    public SpellException(String message) {
        super(message);
    }
}
