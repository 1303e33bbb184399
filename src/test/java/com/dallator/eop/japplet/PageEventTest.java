package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browser.PageWindow;

import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

import org.junit.jupiter.api.Test;

class PageEventTest {

    /**
     * Issue 12: an editor event with a handler (the page's ONEDITORLOADED parameter) reaches the
     * page's window object, handed in as the host hands it, as
     * EOP_callEventHandler(object name, handler, argument, flag), through the page-event thread.
     */
    @Test
    void anEditorEventCallsThePageHandler() throws Exception {
        SwingEditorApplet applet = new SwingEditorApplet();
        PageWindow window = new PageWindow();
        applet.getRootPane().putClientProperty(JSObject.class, window);
        applet.setJsObjectName("editor");
        applet.setEventHandler("ONEDITORLOADED", "onEditorLoaded");

        applet.callEOPEventHandler("ONEDITORLOADED"); // as the init thread does when loaded

        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(50);
            synchronized (window) {
                calls.addAll(window.calls);
            }
        }
        assertEquals(List.of("EOP_callEventHandler[editor, onEditorLoaded, null, false]"), calls);
    }
}
