package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A tracked change taken from the review list: the list hands the editor the change's offset
 * while the caret stays where the user left it.
 */
class TrackedChangeReviewTest {

    @Test
    void rejectingADeletionAwayFromTheCaretKeepsItsTextAndDropsTheMark() throws Exception {
        CommandDriver driver = new CommandDriver("<p>second <del>gone </del>line stays</p>", 0, 0);
        driver.bean.setTrackingMode(true);
        driver.core.rejectChangeAt(8);
        String html = driver.html();
        assertTrue(html.contains("<p>second gone line stays</p>"), html);
    }
}
