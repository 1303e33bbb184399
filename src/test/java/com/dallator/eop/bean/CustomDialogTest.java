package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.custom.CustomBean;
import java.awt.event.ActionEvent;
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
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
        bean.setInsertHrefDlg(CancelledLinkDialog.class.getName());
        bean.settings.getDisplay().setOffset(4);
        bean.settings.getDisplay().setAnchor(7);
        CancelledLinkDialog.shown = 0;

        bean.settings.getFilters().executeCommand("LINK", new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "LINK"));

        assertEquals(1, CancelledLinkDialog.shown);
        String html = bean.settings.getCore().getSerializedHtml(false, null, null);
        assertTrue(html.contains("<p>one two three</p>"), html);
    }
}
