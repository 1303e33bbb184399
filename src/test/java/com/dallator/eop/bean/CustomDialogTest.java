package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.custom.CustomBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A bean property names a dialog class (insertHrefDlg); the LINK command then opens that class in
 * place of the built-in hyperlink dialog.
 */
class CustomDialogTest {

    /** Stands for the page's own link dialog: counts its runs and is cancelled. */
    public static class CancelledLinkDialog extends CustomBean {
        static int shown;

        @Override
        public boolean showDialog() {
            shown++;
            return false;
        }
    }

    // Without the named class the built-in modal dialog opens and waits for a user.
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void linkCommandOpensTheNamedDialogClass() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one two three</p>", 4, 7);
        driver.bean.setInsertHrefDlg(CancelledLinkDialog.class.getName());
        CancelledLinkDialog.shown = 0;

        String html = driver.run("LINK");

        assertEquals(1, CancelledLinkDialog.shown);
        assertTrue(html.contains("<p>one two three</p>"), html);
    }
}
