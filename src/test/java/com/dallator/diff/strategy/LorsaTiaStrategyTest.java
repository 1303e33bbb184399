package com.dallator.diff.strategy;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorsatia.transform.ProcessingException;
import org.xml.sax.SAXNotRecognizedException;

import org.junit.jupiter.api.Test;

class LorsaTiaStrategyTest {

    /**
     * The editor's compare (the controller's showDiff) runs the strategy like this. The engine's
     * feature names are emptied literals (ComparisonEngine:256-258), so it refuses the strategy's
     * first feature as unrecognised, before its licence check (LicenceManagerTest covers that check),
     * and the strategy throws instead of returning a marked-up document.
     */
    @Test
    void theEngineRefusesTheStrategysFeatureAsUnrecognised() {
        LorsaTiaStrategy diff = new LorsaTiaStrategy();
        diff.setConfig("codebase", null);
        ProcessingException refused = assertThrows(ProcessingException.class, () -> diff.diff(
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>two</p></body></html>"));
        assertInstanceOf(SAXNotRecognizedException.class, refused.getCause());
    }
}
