package com.lorsatia.codec;

import java.util.Date;
import java.util.Properties;

/**
 * A licence of the compare engine as loaded from a licence file. The names of the licence
 * entries are hidden text of the engine, which is not decoded here: no entry is read, every
 * field stays unset, and the licence manager refuses the licence.
 */
public class Comparator2 {

    private Properties entries = new Properties();

    public void load(Properties p) {
        entries = p;
    }

    public void readProperties(Properties p) {
        load(p);
    }

    /**
     * Checks the loaded licence. No licence can be checked without its entry names, so it is
     * refused.
     */
    public void load() throws ConfigFailure {
        throw new ConfigFailure(null);
    }

    public void printSummary() {
        entries.list(System.out);
    }

    public String getProductName() {
        return null;
    }

    public String getProductCode() {
        return null;
    }

    public String getCustomer() {
        return null;
    }

    public String getExpiry() {
        return null;
    }

    public String getEdition() {
        return null;
    }

    public String getLicenceType() {
        return null;
    }

    public Date getNotBefore() {
        return null;
    }

    public Date getNotAfter() {
        return null;
    }

    public int getParseMode() {
        return 0;
    }

    public int getMaxProcessors() {
        return -1;
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }
}
