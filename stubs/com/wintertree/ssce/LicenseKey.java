// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.LicenseKey), which no registry serves.
package com.wintertree.ssce;

/**
 * Holds the key the caller hands to the engine. The stand-in checks nothing with it.
 */
public class LicenseKey {
    private static int key;

    public static void setKey(int newKey) {
        key = newKey;
    }
}
