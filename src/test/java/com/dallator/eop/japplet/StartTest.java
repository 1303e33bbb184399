package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import browser.AppletHost;

/**
 * The start: the example host reads example/editor.html, starts the applet with its parameters, and the
 * document that the page's SETHTMLDATAURL names ends up in the editor. Runs under Xvfb.
 */
class StartTest {

    @Test
    void theExamplePageStartsTheEditorWithItsDocument() throws Exception {
        AppletHost host = new AppletHost(new File("example/editor.html"));
        SwingEditorApplet applet = (SwingEditorApplet) host.start();
        String html = "";
        for (int i = 0; i < 600 && !html.contains("Example document"); i++) {
            Thread.sleep(100);
            html = String.valueOf(applet.getHTMLData());
        }
        assertTrue(html.contains("<h1>Example document</h1>") && html.contains("<td>cell 2</td>"), html);
        assertTrue(applet.getJMenuBar() != null && applet.getJMenuBar().getMenuCount() > 1, "menu bar built from example/uiconfig.xml");
    }
}
