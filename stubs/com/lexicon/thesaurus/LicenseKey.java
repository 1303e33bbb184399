// Stand-in for the thesaurus engine's licence key (obfuscated com.b.c.o), which no registry serves.
package com.lexicon.thesaurus;

/**
 * Holds the key the caller hands to the engine. The stand-in checks nothing with it.
 */
public class LicenseKey {
    private static int key;

    public static void setKey(int newKey) {
        key = newKey;
    }
}
