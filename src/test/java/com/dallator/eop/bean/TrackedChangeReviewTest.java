package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.nodes.HtmlElement;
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

    /**
     * The editor learns of a loaded change when the caret first visits it. With both visited, previous
     * from the second change goes to the end of the first, and next from the first to the end of the second.
     */
    @Test
    void previousAndNextChangeStepBackwardAndForward() throws Exception {
        CommandDriver driver = new CommandDriver("<p>aa <del>one</del> bb <del>two</del> cc</p>", 4, 4);
        driver.bean.setTrackingMode(true);
        driver.core.gotoNextChange();
        caret(driver, 13);
        driver.core.gotoPreviousChange();
        assertEquals(8, driver.bean.settings.getDisplay().getOffset());
        caret(driver, 4);
        driver.core.gotoNextChange();
        assertEquals(17, driver.bean.settings.getDisplay().getOffset());
    }

    /** In a document without tracked changes there is no change before or after a node. */
    @Test
    void previousAndNextChangeAreNoneWithoutTrackedChanges() throws Exception {
        CommandDriver driver = new CommandDriver("<p>aa bb</p>", 0, 0);
        com.dallator.eop.editor.document.DocumentEditor model = TableInsertTest.model(driver);
        DiffTracker tracker = model.getDiffTracker();
        HtmlElement node = (HtmlElement) model.getChar(1).getParent();
        assertNull(tracker.findPrevious(node));
        assertNull(tracker.findNext(node));
    }

    /** Accepting the changes in a selection finds none in a document without tracked changes, and changes nothing. */
    @Test
    void acceptingSelectedChangesWithoutTrackedChangesChangesNothing() throws Exception {
        CommandDriver driver = new CommandDriver("<p>aa bb</p>", 1, 5);
        driver.bean.setTrackingMode(true);
        assertEquals(false, driver.core.applySelectedChanges(true));
        String html = driver.html();
        assertTrue(html.contains("<p>aa bb</p>"), html);
    }

    private static void caret(CommandDriver driver, int offset) {
        driver.bean.settings.getDisplay().setOffset(offset);
        driver.bean.settings.getDisplay().setAnchor(offset);
    }
}
