package com.dallator.diff.strategy;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorsatia.api.BaseException;

import org.junit.jupiter.api.Test;

class LorsaTiaStrategyTest {

    /**
     * The editor's compare (the controller's showDiff) runs the strategy like this. The engine
     * refuses the comparison and the strategy throws instead of returning a marked-up document;
     * showDiff passes the exception on to the bean. (The engine's feature names are emptied
     * literals, ComparisonEngine:256-258, so it refuses the strategy's first feature before its
     * licence check; LicenceManagerTest covers that check.)
     */
    @Test
    void compareIsRefusedWithoutALicence() {
        LorsaTiaStrategy diff = new LorsaTiaStrategy();
        diff.setConfig("codebase", null);
        assertThrows(BaseException.class, () -> diff.diff(
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>two</p></body></html>"));
    }
}
