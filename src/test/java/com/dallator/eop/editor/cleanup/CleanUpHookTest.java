package com.dallator.eop.editor.cleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.custom.CleanUpProcess;

import org.junit.jupiter.api.Test;

class CleanUpHookTest {

    /** The bean's HtmlCleaner cleans a loaded page through this hook; the page keeps its own doctype. */
    @Test
    void loadCleanUpTidiesMarkupAndKeepsThePagesDoctype() throws Exception {
        HtmlCleaner hook = new CleanUpProcess(null);
        String doctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">";
        String out = hook.cleanUpOnLoad(doctype + "<html><head><title>t</title></head><body><P>a<BR>b</body></html>");
        assertTrue(out.startsWith(doctype), out);
        assertTrue(out.contains("<br />"), out);
        assertTrue(out.contains("</p>"), out);
    }

    @Test
    void aPageWithoutDoctypeComesBackWithoutOne() throws Exception {
        HtmlCleaner hook = new CleanUpProcess(null);
        String out = hook.cleanUpOnLoad("<html><head><title>t</title></head><body><p>a</p></body></html>");
        assertFalse(out.contains("<!DOCTYPE"), out);
        assertTrue(out.contains("<p>a</p>"), out);
    }

    /** Parse errors are not passed on as a cleaned page: the hook throws with Tidy's messages. */
    @Test
    void parseErrorsThrow() {
        HtmlCleaner hook = new CleanUpProcess(null);
        Exception e = assertThrows(Exception.class, () -> hook.cleanUpOnLoad("<html><body><foo>a</foo></body></html>"));
        assertTrue(e.getMessage().contains("<foo> is not recognized"), e.getMessage());
    }
}
