/*
 * Starts the example page once, from a temporary copy whose uiconfig has its empty actions element
 * replaced by ACTIONS and five menu items added after HELP. Each test then fires one action
 * through its menu item or its shortcut and polls for the effect. The host, the applet, the shown
 * list and CountingAction.fired are shared by every test. Two tests fire CUSTOM, so each of them
 * compares against the count it read first instead of an absolute value. waitFor only polls and
 * never fails, so the assertion after it reports a timeout.
 */
package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.japplet.actions.ActionDescriptor;

/**
 * Actions that the page's uiconfig defines in its actions section, started through the example host and
 * fired as their menu item (or key) fires them. Runs under Xvfb.
 */
class ConfigActionsTest {

    /** A custom action that the uiconfig names by its class. */
    public static class CountingAction extends AbstractAction {
        /**
         * Shared by both CUSTOM tests and read from the test thread while the click or key is
         * handled elsewhere; volatile makes the new count visible to that polling.
         */
        static volatile int fired;

        public void actionPerformed(ActionEvent e) {
            fired++;
        }
    }

    /** A plug-in action: it hands back the markup to insert. */
    public static class MarkupPlugin extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            // Puts the markup under the key "markupString" rather than inserting it;
            // aPluginActionInsertsTheMarkupItReturns then looks for "plugged" in the document.
            putValue("markupString", "<span>plugged</span>");
        }
    }

    /**
     * One action of each kind: a class action with the shortcut ctrl shift K, a URL action with a
     * target, a JS action with one parameter, a plug-in action for span elements, and a URL action
     * whose icon file does not exist.
     */
    static final String ACTIONS = "<actions defaultshortcuts=\"enabled\">"
            + "<action id=\"CUSTOM\" class=\"" + CountingAction.class.getName() + "\" enabled=\"true\"><shortcut id=\"ctrl shift K\"/></action>"
            + "<actionurl id=\"HELPPAGE\" url=\"help/index.html\" target=\"_blank\" enabled=\"true\"/>"
            + "<actionjs id=\"PAGEFUNCTION\" jsfunction=\"pageFunction\" enabled=\"true\"><parameterJS parameter=\"one\"/></actionjs>"
            + "<pluginaction id=\"PLUGIN\" class=\"" + MarkupPlugin.class.getName() + "\" elementname=\"span\" enabled=\"true\"/>"
            + "<actionurl id=\"NOICON\" icon=\"missing.gif\" url=\"help/noicon.html\" enabled=\"true\"/>"
            + "</actions>";

    static AppletHost host;
    static SwingEditorApplet applet;
    /**
     * Each entry is "url target", as recorded by the overridden showDocument; access is
     * synchronized because the applet writes it and the test thread reads it.
     */
    static final List<String> shown = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("uiconfig");
        for (String f : new String[] {"editor.html", "config.xml", "document.html"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        String items = "<menuitem actionid=\"CUSTOM\"/><menuitem actionid=\"HELPPAGE\"/>"
                + "<menuitem actionid=\"PAGEFUNCTION\"/><menuitem actionid=\"PLUGIN\"/><menuitem actionid=\"NOICON\"/>";
        // Both replacements need the exact text in example/uiconfig.xml; if either is absent,
        // replace changes nothing, item finds no menu item and click fails on null.
        Files.writeString(dir.resolve("uiconfig.xml"), Files.readString(Path.of("example/uiconfig.xml"))
                .replace("<actions defaultshortcuts=\"enabled\"/>", ACTIONS)
                .replace("<menuitem actionid=\"HELP\"/>", "<menuitem actionid=\"HELP\"/>" + items));
        host = new AppletHost(dir.resolve("editor.html").toFile()) {
            public void showDocument(URL url, String target) {
                synchronized (shown) {
                    shown.add(url + " " + target);
                }
            }
        };
        applet = (SwingEditorApplet) host.start();
        // Tests begin only once the example document has loaded, or after waitFor's 60 seconds.
        waitFor(() -> String.valueOf(applet.getHTMLData()).contains("Example document"));
    }

    @Test
    void aCustomActionClassRunsFromItsMenuItem() throws Exception {
        int before = CountingAction.fired;
        click("CUSTOM");
        waitFor(() -> CountingAction.fired > before);
        assertEquals(before + 1, CountingAction.fired);
    }

    @Test
    void aShortcutOfTheUiConfigRunsItsAction() throws Exception {
        int before = CountingAction.fired;
        SwingUtilities.invokeAndWait(() -> {
            // The key goes to the editing canvas, child 0 of the EditorView2, carrying the same
            // ctrl and shift modifiers and key K as the CUSTOM shortcut.
            Component canvas = ((EditorView2) AppletViewTest.find(applet, EditorView2.class)).getComponent(0);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_K, 'K'));
        });
        waitFor(() -> CountingAction.fired > before);
        assertEquals(before + 1, CountingAction.fired);
    }

    @Test
    void aUrlActionShowsItsUrlAgainstTheCodeBase() throws Exception {
        click("HELPPAGE");
        waitFor(() -> {
            synchronized (shown) {
                return !shown.isEmpty();
            }
        });
        // Expects exactly one entry because shown is never cleared, so this has to stay the only
        // test that fires a URL action.
        assertEquals(List.of(new URL(applet.getCodeBase(), "help/index.html") + " _blank"), shown);
    }

    @Test
    void aJsActionCallsThePageFunction() throws Exception {
        click("PAGEFUNCTION");
        waitFor(() -> calls().contains("pageFunction"));
        // (?s) lets .* cross line breaks; the call must name the function with a value list and
        // true.
        assertTrue(calls().matches("(?s).*EOP_callEventHandler\\[editor, pageFunction, .*ValueList@\\w+, true\\].*"), calls());
    }

    @Test
    void aPluginActionInsertsTheMarkupItReturns() throws Exception {
        click("PLUGIN");
        waitFor(() -> String.valueOf(applet.getHTMLData()).contains("plugged"));
        assertTrue(applet.getHTMLData().contains("<span>plugged</span>"), applet.getHTMLData());
    }

    @Test
    void anActionWhoseIconIsMissingIsStillDefined() throws Exception {
        JMenuItem[] found = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> found[0] = item(applet.getJMenuBar(), "NOICON"));
        assertTrue(found[0] != null && found[0].getIcon() == null);
    }

    private static String calls() {
        synchronized (host.window) {
            return host.window.calls.toString();
        }
    }

    private static void click(String actionId) throws Exception {
        // doClick(0) presses and releases with no delay; it runs on the event thread and item is
        // looked up there.
        SwingUtilities.invokeAndWait(() -> item(applet.getJMenuBar(), actionId).doClick(0));
    }

    /**
     * Depth-first over the menu tree. JMenu elements are searched into but never returned, and an
     * item matches when its display name equals the action id. Returns null when nothing matches.
     */
    private static JMenuItem item(MenuElement menu, String actionId) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof ActionDescriptor && !(e instanceof JMenu)
                    && actionId.equals(((ActionDescriptor) e).getDisplayName())) {
                return (JMenuItem) e;
            }
            JMenuItem found = item(e, actionId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 tries of 100 ms, so about 60 seconds, and then it returns without failing.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
