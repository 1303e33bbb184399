/*
 * Drives the bean's file commands end to end: a CommandDriver holds a small document, runs a
 * command that opens a dialog, and the test answers that dialog through its Swing components
 * before reading back the HTML or the written file. Where a command blocks until its dialogs are
 * answered, it runs on its own thread while the test thread polls Window.getWindows for the dialog
 * and answers it on the event thread. The repository test starts a JDK HttpServer that answers
 * PROPFIND with one folder holding one file and any other request with a fixed page, then wires a
 * stubbed SwingEditorApplet and an EditorController to it. The local tests share a page written
 * into a per-test temporary directory.
 */
package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.dialog.RepositoryBrowserDialog;
import com.dallator.eop.bean.tabs.TitledItem;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;
import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening and saving documents through the bean's dispatcher: the URL dialog (LOAD) and the file
 * choosers (OPENFILE, SAVEAS), each answered on the event thread; LOAD from a WebDAV repository
 * through the applet's controller, against a tiny WebDAV server on 127.0.0.1.
 */
class FileCommandsTest {

    /**
     * JUnit injects a new directory for each test, so pages and saved files written by one test
     * are never seen by another.
     */
    @TempDir
    Path dir;

    /**
     * Writes a known page whose body text "loaded text" the assertions look for; calling it again
     * overwrites the same file with the same content.
     */
    private Path page() throws Exception {
        Path page = dir.resolve("page.html");
        Files.writeString(page, "<html><head><title>x</title></head><body><p>loaded text</p></body></html>");
        return page;
    }

    @Test
    void loadOpensTheDocumentAtTheTypedUrl() throws Exception {
        Path page = page();
        // The two numbers are the selection bounds, here an empty selection at the start, as in
        // the other tests built on "one".
        CommandDriver d = new CommandDriver("<p>one</p>", 0, 0);
        // The answer types the page's file URI into the dialog's first text field and presses OK;
        // the assertion then requires the new body and no "one", so the document was replaced
        // rather than extended.
        String html = d.runWithDialog("LOAD", pane -> {
            CommandDriver.all(pane, JTextField.class).get(0).setText(page.toUri().toString());
            CommandDriver.click(pane, "OK");
        });
        assertTrue(html.contains("<p>loaded text</p>") && !html.contains("one"), html);
    }

    @Test
    void openFileLoadsTheChosenFileAndKeepsItsPlace() throws Exception {
        File page = page().toFile();
        CommandDriver d = new CommandDriver("<p>one</p>", 0, 0);
        String html = d.runWithDialog("OPENFILE", pane -> {
            // setSelectedFile followed by approveSelection does what a user's pick and Open do,
            // and closes the chooser so the command can go on.
            JFileChooser chooser = CommandDriver.all(pane, JFileChooser.class).get(0);
            chooser.setSelectedFile(page);
            chooser.approveSelection();
        });
        assertTrue(html.contains("<p>loaded text</p>") && !html.contains("one"), html);
        // Besides loading, the command must remember the chosen path under the "openfile"
        // preference.
        assertEquals(page.toString(), d.bean.settings.getPreferences().getProperty("openfile"));
    }

    @Test
    void saveAsWritesTheDocumentInItsEncodingUnderTheHtmlExtension() throws Exception {
        // The é cannot be written in ASCII, so the saved bytes show which charset the command
        // used.
        CommandDriver d = new CommandDriver("<p>caf\u00e9</p>", 0, 0);
        d.bean.setDefaultEncoding("ISO-8859-1"); // as the applet hands on its ENCODING parameter
        d.runWithDialog("SAVEAS", pane -> {
            JFileChooser chooser = CommandDriver.all(pane, JFileChooser.class).get(0);
            chooser.setSelectedFile(dir.resolve("saved").toFile());
            chooser.approveSelection();
        });
        // The chooser was given "saved" but the file is read from "saved.htm": the command adds
        // the extension, and decoding as ISO-8859-1 only gives back é if it was written in that
        // charset.
        String saved = Files.readString(dir.resolve("saved.htm"), StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains("caf\u00e9"), saved);
    }

    @Test
    void saveAsOverAnExistingFileKeepsItWhenTheUserSaysNo() throws Exception {
        // Runs before the command so that the unfiltered search for a showing dialog below does
        // not pick up one left open by an earlier test.
        CommandDriver.closeDialogs();
        Path old = page();
        CommandDriver d = new CommandDriver("<p>one</p>", 0, 0);
        // SAVEAS runs on a second thread because it does not return until both its chooser and its
        // overwrite question are answered, which the test thread does here.
        Thread command = new Thread(() -> {
            try {
                d.run("SAVEAS");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        command.start();
        // With null nothing is excluded, so the first showing dialog is the chooser; passing the
        // chooser on the later search skips it and finds the question that opens over it.
        Container chooser = showingDialog(null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser c = CommandDriver.all(chooser, JFileChooser.class).get(0);
            // Choosing the page that already exists is what makes the command ask before
            // overwriting.
            c.setSelectedFile(old.toFile());
            c.approveSelection();
        });
        Container confirm = showingDialog(chooser);
        SwingUtilities.invokeAndWait(() -> CommandDriver.click(confirm, "No"));
        // The timeout keeps a command still waiting on a dialog from hanging the test; the file
        // must still hold the page's original text.
        command.join(5000);
        assertTrue(Files.readString(old).contains("loaded text"));
    }

    @Test
    void loadOpensTheDocumentChosenInTheRepository() throws Exception {
        CommandDriver.closeDialogs();
        // Port 0 lets the system pick a free port, read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            String answer = "<html><head><title>r</title></head><body><p>from the repository</p></body></html>";
            // A PROPFIND on a path ending in "/" answers the folder itself and, unless the Depth
            // header is "0", its child doc.html; on any other path it answers only the file.
            // Example: PROPFIND /dav/ with Depth 1 lists /dav/ as a collection and /dav/doc.html
            // as a file.
            if (exchange.getRequestMethod().equals("PROPFIND")) {
                // the folder /dav/ holds doc.html
                answer = "<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">" + (path.endsWith("/")
                        ? entry(path, "dav", "<D:collection/>") + ("0".equals(exchange.getRequestHeaders().getFirst("Depth"))
                                ? "" : entry(path + "doc.html", "doc.html", ""))
                        : entry(path, "doc.html", "")) + "</D:multistatus>";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // 207 Multi-Status for PROPFIND and 200 for the page; the length is the UTF-8 byte
            // count, not the character count.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("PROPFIND") ? 207 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            EditorBean2 bean = new EditorBean2();
            bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
            // "one" is the text that must be gone once the repository page has loaded.
            bean.setDocumentContent("<html><head><title>t</title></head><body><p>one</p></body></html>");
            // the LOAD target's settings, as the controller reads them (no configuration element fills them)
            Hashtable target = new Hashtable();
            target.put("url", base + "dav/");
            target.put("username", "user");
            target.put("userpassword", "secret");
            target.put("debug", Boolean.FALSE);
            // Stored under the command's name, so the controller's LOAD finds the repository URL
            // and the login there.
            bean.settings.storeTable("LOAD", target);
            SwingEditorApplet applet = new SwingEditorApplet();
            // The stub puts the applet's code and document base at the local server; every
            // parameter reads as null.
            applet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return getCodeBase(); }
                public URL getCodeBase() {
                    try {
                        return new URL(base);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                public String getParameter(String name) { return null; }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) { }
            });
            EditorController controller = new EditorController(bean, applet);
            // LOAD is dispatched off the test thread because it waits in the URL dialog until OK
            // is pressed.
            Thread command = new Thread(() -> controller.dispatchAction("LOAD", null, new ActionEvent(bean, 0, "LOAD")));
            command.start();
            // The URL dialog's Browse button opens the repository browser over it; OK there puts
            // the chosen file's URL into the field, OK in the URL dialog loads it.
            Container open = showingDialog(null);
            // invokeLater rather than invokeAndWait: the click opens the repository browser, and
            // waiting for it would hold the test thread until that browser closes, which only the
            // test thread can make happen.
            SwingUtilities.invokeLater(() -> CommandDriver.click(open, bean.getLangBase().getString("BROWSE_REPOSITORY")));
            Container browser = showingDialog(open);
            SwingUtilities.invokeAndWait(() -> {
                JTree tree = CommandDriver.all(browser, JTree.class).get(0);
                // Expanding row 0, the /dav/ folder, makes row 1 its only child, doc.html.
                tree.expandRow(0);
                tree.setSelectionRow(1);
            });
            // the selection's preview thread reads the file over the connection that the load shares: it ends first
            for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getClass().getName().contains("RepositoryBrowserDialog")); i++) {
                // Polls at most 100 times 50 ms, about five seconds, then goes on whether or not
                // the preview has ended.
                Thread.sleep(50);
            }
            // OK in the browser first fills the URL field; only then does OK in the URL dialog
            // load that URL.
            SwingUtilities.invokeAndWait(() -> CommandDriver.click(browser, bean.getLangBase().getString("BTN_OK")));
            SwingUtilities.invokeAndWait(() -> CommandDriver.click(open, bean.getLangBase().getString("BTN_OK")));
            command.join(10000);
            // No CommandDriver here, so the document is serialized straight from the core.
            String html = bean.settings.getCore().getSerializedHtml(false, null, null);
            assertTrue(html.contains("<p>from the repository</p>") && !html.contains("one"), html);
        } finally {
            // Stops the server at once even when an assertion above failed.
            server.stop(0);
        }
    }

    /** With fullaccess, the repository tree's menu opens where the press is the popup trigger (Linux, Mac). */
    @Test
    void repositoryMenuOpensWhenThePressIsThePopupTrigger() throws Exception {
        EditorBean2 bean = new EditorBean2();
        Hashtable target = new Hashtable();
        target.put("url", "http://127.0.0.1/dav/");
        // No server is needed: the tree's root is put in place directly, and fullaccess is the
        // setting that gives the tree its menu.
        target.put("fullaccess", Boolean.TRUE);
        bean.settings.storeTable("LOAD", target);
        // the folder's node, as the controller's WebDAV node names it
        class Folder extends DefaultMutableTreeNode implements TitledItem {
            public String getName() { return "dav"; }
            public String getDescription() { return "/dav/"; }
        }
        bean.settings.putNode("LOAD", new Folder());
        RepositoryBrowserDialog[] browser = new RepositoryBrowserDialog[1];
        JTree[] tree = new JTree[1];
        SwingUtilities.invokeAndWait(() -> {
            browser[0] = new RepositoryBrowserDialog("LOAD", bean.settings, bean.getLangBase(), null, "Browse", false, false);
            browser[0].setVisible(true);
            tree[0] = CommandDriver.all(browser[0].getContentPane(), JTree.class).get(0);
            Rectangle row = tree[0].getRowBounds(0);
            // Only the press carries popupTrigger true; the release and click carry false, so the
            // menu shows only if the tree opens it on the press. All three hit two pixels inside
            // row 0.
            tree[0].dispatchEvent(new MouseEvent(tree[0], MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 2, row.y + 2, 1, true, MouseEvent.BUTTON3));
            tree[0].dispatchEvent(new MouseEvent(tree[0], MouseEvent.MOUSE_RELEASED, 0, 0, row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON3));
            tree[0].dispatchEvent(new MouseEvent(tree[0], MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON3));
        });
        // The popup is searched for in every window, matched by its invoker being this tree and by
        // it showing.
        boolean shown = false;
        for (Window w : Window.getWindows()) {
            shown |= CommandDriver.all(w, JPopupMenu.class).stream().anyMatch(p -> p.getInvoker() == tree[0] && p.isShowing());
        }
        // Disposed before the assertion so a failure leaves no dialog open for later tests.
        SwingUtilities.invokeAndWait(browser[0]::dispose);
        assertTrue(shown);
    }

    /** The content pane of a showing dialog other than the one given. */
    private static Container showingDialog(Container other) throws InterruptedException {
        // Polls up to 100 times 50 ms, about five seconds, and returns null if no other dialog
        // appears by then.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // The dialog to skip is matched by its content pane's identity, so callers pass
                // the pane an earlier search returned.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane() != other) {
                    return ((JDialog) w).getContentPane();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Builds one DAV response: a resource type of "<D:collection/>" marks a folder, an empty one a
     * plain file, each with status 200.
     */
    private static String entry(String href, String name, String type) {
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:displayname>" + name
                + "</D:displayname><D:resourcetype>" + type + "</D:resourcetype></D:prop>"
                + "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }
}
