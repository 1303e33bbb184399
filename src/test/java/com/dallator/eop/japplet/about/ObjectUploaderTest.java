/*
 * Tests the repository upload and load paths against an in-process HTTP server whose handler keeps
 * every stored body in one shared map keyed by request path, so a test can seed files before a
 * call and read what was PUT, POSTed or moved afterwards. Most tests start the example page
 * through start with a configuration whose uploadimagesmethod points at that server, run the
 * blocking upload or load call on its own thread, and drive the dialogs it opens from the test
 * thread by polling Window.getWindows through showing, answer, button and find. Every test stops
 * its server in a finally block.
 */
package com.dallator.eop.japplet.about;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import browser.AppletHost;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.dialog.RepositoryBrowserDialog;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;
import com.dallator.eop.japplet.webdav.WebDavLocationDialog;
import com.sun.net.httpserver.HttpServer;

/**
 * The image upload job (the applet's uploadImages, the controller's uploadObjects("UPLOADIMAGES")):
 * the controller connects to the WebDAV folder that the configuration's uploadimagesmethod names,
 * the object upload dialog lists the document's remote image, Add all and OK place it in the folder,
 * and its bytes are PUT there. The WebDAV server is a tiny in-process one on 127.0.0.1. Runs under Xvfb.
 */
class ObjectUploaderTest {

    /**
     * Fixed image bytes: a GET of any path ending in .png answers with them, and the tests compare
     * uploaded bodies against them.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** The in-process server: PROPFIND lists the folder (and, below depth 0, what was put there directly in it, a key ending in "/" as a folder), PUT and POST store the body, MKCOL makes a folder, MOVE moves a folder with what is in it, GET answers it. */
    static HttpServer serve(Map<String, byte[]> stored) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(); a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is used as the map key, so any query string is ignored.
            String path = exchange.getRequestURI().getPath();
            // The request body is read in full for every method before answering, even where it is
            // not stored.
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = new byte[0];
            int code = 200;
            switch (exchange.getRequestMethod()) {
            case "PROPFIND":
                // 207 is the WebDAV multi-status code a PROPFIND answer carries.
                code = 207;
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                // The requested path is always listed first as a collection, stored or not, so
                // every folder the client asks about appears to exist.
                String entries = entry(path, "<D:collection/>");
                // Adding the trailing slash keeps the prefix test below from matching sibling
                // names such as /davx/ under /dav.
                String folder = path.endsWith("/") ? path : path + "/";
                // Depth 0 lists the folder alone; otherwise each key directly inside it is listed.
                // For folder /dav/, key /dav/sub/ leaves sub after the slash is stripped and is
                // listed as collection /dav/sub, while /dav/sub/pic.png leaves sub/pic.png, which
                // holds a slash, and is skipped.
                for (String file : "0".equals(exchange.getRequestHeaders().getFirst("Depth")) ? java.util.Set.<String>of() : stored.keySet()) {
                    entries += file.startsWith(folder) && !file.equals(folder) && !file.substring(folder.length()).replaceAll("/$", "").contains("/")
                            ? entry(file.replaceAll("/$", ""), file.endsWith("/") ? "<D:collection/>" : "") : "";
                }
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">" + entries + "</D:multistatus>").getBytes(StandardCharsets.UTF_8);
                break;
            case "PUT":
            case "POST":
                // PUT and POST both store the body under the request path, replacing any earlier
                // body there.
                stored.put(path, body);
                code = exchange.getRequestMethod().equals("PUT") ? 201 : 200;
                // A POST answers with the bytes seeded under the key reply when a test put them
                // there, else with an empty body; a PUT always answers empty.
                answer = exchange.getRequestMethod().equals("POST") ? stored.getOrDefault("reply", answer) : answer;
                break;
            case "MKCOL":
                // A folder is stored as its path plus a trailing slash with no bytes, the same
                // form PROPFIND above reports as a collection.
                stored.put(path + "/", new byte[0]);
                code = 201;
                break;
            case "MOVE":
                // The Destination header holds a full URL; only its path is kept.
                String to = java.net.URI.create(exchange.getRequestHeaders().getFirst("Destination")).getPath();
                // Keys are moved while the key set is iterated, which a ConcurrentHashMap allows
                // without ConcurrentModificationException.
                for (String file : stored.keySet()) {
                    if (file.startsWith(path.endsWith("/") ? path : path + "/")) {
                        // Moving /dav/plans to /dav/drawings/ turns /dav/plans/pic.png into
                        // /dav/drawings plus /pic.png, and the folder key /dav/plans/ into
                        // /dav/drawings/.
                        stored.put(to.replaceAll("/$", "") + file.substring(path.replaceAll("/$", "").length()), stored.remove(file));
                    }
                }
                code = 201;
                break;
            case "GET":
                // A .png path answers with the fixed bytes whether stored or not, so image sources
                // such as /src/pic.png need no seeding; other paths answer their stored bytes or
                // an empty body.
                answer = path.endsWith(".png") ? PNG : stored.getOrDefault(path, answer);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
                break;
            default:
            }
            // A length of -1 tells the server no body follows; writing the empty array then sends
            // nothing.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds one DAV response element; the display name is the last path segment once a trailing
     * slash is dropped, so /dav/sub/ gives sub, and type is either the collection element or empty
     * for a file.
     */
    static String entry(String href, String type) {
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:displayname>" + href.replaceAll("/$", "").replaceAll(".*/", "")
                + "</D:displayname><D:resourcetype>" + type + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    /**
     * Unlike the other tests this one builds the bean and controller directly, with the
     * configuration passed inline to setConfigFile.
     */
    @Test
    void theDocumentsImageIsPutIntoTheWebdavFolder() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            EditorBean2 bean = new EditorBean2();
            // the image upload's WebDAV folder, as the configuration names it
            bean.setConfigFile("<?xml version=\"1.0\"?><config><uploadimagesmethod><webdav url=\"" + base
                    + "/dav/\" username=\"user\" userpassword=\"secret\"/></uploadimagesmethod></config>");
            // The image source sits on the test server, where a GET of pic.png answers with the
            // fixed bytes.
            bean.setDocumentContent("<html><head><title>t</title></head><body><p>a <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");

            SwingEditorApplet applet = new SwingEditorApplet();
            URL codeBase = new URL(base + "/");
            // The stub gives the server root as document and code base and answers no parameters
            // and no context.
            applet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return codeBase; }
                public URL getCodeBase() { return codeBase; }
                public String getParameter(String name) { return null; }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) { }
            });
            JFrame frame = new JFrame();
            // The bean is added, sized and shown on the event thread, as Swing requires for
            // components changed after realisation.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(bean);
                frame.setSize(600, 400);
                frame.setVisible(true);
            });
            EditorController controller = new EditorController(bean, applet);
            // uploadObjects does not return while its dialog is open, so it runs on its own thread
            // while the test presses the buttons.
            Thread upload = new Thread(() -> controller.uploadObjects("UPLOADIMAGES"));
            upload.start();

            JDialog dialog = null;
            // Polls up to 200 times at 50 ms, about 10 s, for the upload dialog to show.
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    if (window instanceof ObjectUploader.UploadDialog && window.isShowing()) {
                        dialog = (JDialog) window;
                    }
                }
            }
            // The button labels come from the bean's language resources, so this test does not
            // depend on the English labels later tests use.
            JButton addAll = button(dialog, bean.getLangBase().getString("UPLOADOBJDLG_ADDALL"));
            JButton ok = button(dialog, bean.getLangBase().getString("BTN_OK"));
            SwingUtilities.invokeAndWait(addAll::doClick);
            SwingUtilities.invokeAndWait(ok::doClick);
            // The join waits at most 20 s; the assertion below decides the outcome.
            upload.join(20000);
            frame.dispose();

            // The image from /src/pic.png lands at the configured folder plus its file name.
            assertArrayEquals(PNG, stored.get("/dav/pic.png"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /** Starts the applet through the example host from a copy of the example page whose configuration names this repository. */
    static SwingEditorApplet start(String repository) throws Exception {
        // The four example files are copied into a fresh temporary folder so the configuration can
        // be edited there.
        Path dir = Files.createTempDirectory("page");
        for (String file : new String[] {"editor.html", "config.xml", "uiconfig.xml", "document.html"}) {
            Files.copy(Path.of("example", file), dir.resolve(file));
        }
        // The repository element is added just before the closing config tag as the
        // uploadimagesmethod entry.
        Files.writeString(dir.resolve("config.xml"), Files.readString(dir.resolve("config.xml"))
                .replace("</config>", "<uploadimagesmethod>" + repository + "</uploadimagesmethod></config>"));
        SwingEditorApplet applet = (SwingEditorApplet) new AppletHost(dir.resolve("editor.html").toFile()).start();
        // Waits up to about 60 s for the example document to load.
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        // Then sets the fig tree document, calling setHTMLData again on each pass until
        // getHTMLData reports it, for up to 100 passes.
        for (int i = 0; i < 100 && !String.valueOf(applet.getHTMLData()).contains("fig tree"); i++) {
            Thread.sleep(100);
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig tree</p></body></html>");
        }
        return applet;
    }

    /** The showing window of this type that holds a button with this text, waiting up to 10 s. */
    static <T extends Window> T showing(Class<T> type, String button) throws Exception {
        // Up to 200 passes at 50 ms, about 10 s; a match is returned after a further 200 ms, and
        // null comes back if none appears.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Requiring the button tells apart showing windows of the same type, such as the
                // Load dialog and other JDialogs.
                if (type.isInstance(window) && window.isShowing() && button(window, button) != null) {
                    Thread.sleep(200);
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Depth first, returns the first component of the type; a matching component is returned
     * without searching inside it.
     */
    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            T found = type.isInstance(component) ? type.cast(component) : component instanceof Container ? find((Container) component, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every repository target reads the one WebDAV folder that the configuration names: the page's
     * uploadToRepository("UPLOADDOCUMENT") asks where and puts the document there, and File > Load browses the folder
     * (Browse...) and opens the document from it.
     */
    @Test
    void theDocumentGoesToTheConfiguredRepositoryAndLoadsFromIt() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The page's configuration names the test server's /dav/ folder as a WebDAV
            // repository.
            SwingEditorApplet applet = start("<webdav url=\"" + base + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            // The upload asks where to put the document in a modal dialog, so it runs on its own
            // thread.
            Thread upload = new Thread(() -> applet.uploadToRepository("UPLOADDOCUMENT"));
            upload.start();
            WebDavLocationDialog where = showing(WebDavLocationDialog.class, "OK");
            SwingUtilities.invokeAndWait(() -> {
                // Row 0 is the configured folder; the text field takes the file name.
                find(where.getContentPane(), JTree.class).setSelectionRow(0);
                find(where.getContentPane(), JTextField.class).setText("fig.html");
                button(where, "OK").doClick();
            });
            upload.join(20000);
            // The document's text reaches the server under the chosen folder and name.
            assertTrue(new String(stored.get("/dav/fig.html"), StandardCharsets.UTF_8).contains("fig tree"), "stored: " + stored.keySet());

            // The content is replaced so that a successful load is seen by fig tree coming back.
            applet.setHTMLData("<html><head><title>t</title></head><body><p>other</p></body></html>");
            // LOAD opens a modal dialog, so it is invoked off the test thread.
            new Thread(() -> applet.invokeAction("LOAD")).start();
            JDialog load = showing(JDialog.class, "Browse...");
            // invokeLater rather than invokeAndWait, since Browse opens a modal dialog and the
            // click would not return until it closed.
            SwingUtilities.invokeLater(() -> button(load, "Browse...").doClick());
            RepositoryBrowserDialog browse = showing(RepositoryBrowserDialog.class, "OK");
            JTree tree = find(browse.getContentPane(), JTree.class);
            SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
            // Polls up to 5 s until the folder's entry shows as a second row.
            for (int i = 0; i < 100 && tree.getRowCount() < 2; i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> {
                tree.startEditingAtPath(tree.getPathForRow(1)); // F2: names stay fixed without fullaccess
                assertTrue(!tree.isEditing());
                // Row 1 is fig.html, the document stored by the upload above.
                tree.setSelectionRow(1);
                button(browse, "OK").doClick();
            });
            SwingUtilities.invokeAndWait(() -> button(load, "OK").doClick());
            // Polls up to 5 s for the loaded document to show its text.
            for (int i = 0; i < 100 && !applet.getHTMLData().contains("fig tree"); i++) {
                Thread.sleep(50);
            }
            assertTrue(applet.getHTMLData().contains("fig tree"), applet.getHTMLData());
        } finally {
            server.stop(0);
        }
    }

    /** OK in the repository browser while no entry is selected closes it with nothing chosen. */
    @Test
    void theRepositoryBrowserClosesOnOkWithNothingSelected() throws Exception {
        // An empty store leaves the folder with no entries to select.
        HttpServer server = serve(new ConcurrentHashMap<>());
        try {
            SwingEditorApplet applet = start("<webdav url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            new Thread(() -> applet.invokeAction("LOAD")).start();
            JDialog load = showing(JDialog.class, "Browse...");
            SwingUtilities.invokeLater(() -> button(load, "Browse...").doClick());
            RepositoryBrowserDialog browse = showing(RepositoryBrowserDialog.class, "OK");
            // Sent with invokeLater so the test thread is free to watch the browser close.
            SwingUtilities.invokeLater(() -> {
                find(browse.getContentPane(), JTree.class).clearSelection();
                button(browse, "OK").doClick();
            });
            // Waits up to 2 s for the browser to hide.
            for (int i = 0; i < 20 && browse.isShowing(); i++) {
                Thread.sleep(100);
            }
            // The state is read before the cleanup, so disposing the dialogs cannot change the
            // result.
            boolean open = browse.isShowing();
            SwingUtilities.invokeAndWait(() -> {
                // Both dialogs are disposed so they are not picked up by a later window search.
                browse.dispose();
                load.dispose();
            });
            assertTrue(!open);
        } finally {
            server.stop(0);
        }
    }

    /** Closing the repository browser by its window button or by Escape after picking a document hands the Load dialog nothing, as Cancel does. */
    @Test
    void theRepositoryBrowserClosedWithoutOkHandsBackNothing() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        // A seeded document gives the browser a row to pick.
        stored.put("/dav/fig.html", "fig".getBytes(StandardCharsets.UTF_8));
        HttpServer server = serve(stored);
        try {
            SwingEditorApplet applet = start("<webdav url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            new Thread(() -> applet.invokeAction("LOAD")).start();
            JDialog load = showing(JDialog.class, "Browse...");
            // The Load dialog's text before browsing is the value both closings must leave in
            // place.
            String typed = find(load.getContentPane(), JTextField.class).getText();
            // Two rounds on the same Load dialog: first the window button, then Escape.
            for (boolean escape : new boolean[] {false, true}) {
                SwingUtilities.invokeLater(() -> button(load, "Browse...").doClick());
                RepositoryBrowserDialog browse = showing(RepositoryBrowserDialog.class, "OK");
                JTree tree = find(browse.getContentPane(), JTree.class);
                SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
                for (int i = 0; i < 100 && tree.getRowCount() < 2; i++) {
                    Thread.sleep(50);
                }
                SwingUtilities.invokeAndWait(() -> {
                    // A document is selected first, so handing back nothing is shown to come from
                    // the way of closing.
                    tree.setSelectionRow(1);
                    if (escape) {
                        // Escape is sent as a key press to the tree, where the focused component
                        // would receive it.
                        tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                    } else {
                        // WINDOW_CLOSING is what the title bar's close button sends.
                        browse.dispatchEvent(new WindowEvent(browse, WindowEvent.WINDOW_CLOSING));
                    }
                });
                for (int i = 0; i < 20 && browse.isShowing(); i++) {
                    Thread.sleep(100);
                }
                // An extra wait gives any hand-back time to reach the text field before the check.
                Thread.sleep(200);
                assertEquals(typed, find(load.getContentPane(), JTextField.class).getText(), escape ? "Escape" : "window button");
            }
            SwingUtilities.invokeAndWait(load::dispose);
        } finally {
            server.stop(0);
        }
    }

    /** The configuration's form-post URL (http) takes the page's uploadToRepository("UPLOADDOCUMENT") as HTMLDATA. */
    @Test
    void theDocumentIsPostedToTheConfiguredFormUrl() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        try {
            // An http element configures a form-post URL in place of a WebDAV folder.
            SwingEditorApplet applet = start("<http url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/upload\"/>");
            // The call returns a table of rows; column 4 of the first row names what was sent,
            // here document.
            assertEquals("document", applet.uploadToRepository("UPLOADDOCUMENT")[0][4]);
            // The body is form-encoded under the HTMLDATA field, so the space in fig tree arrives
            // as a plus sign.
            assertTrue(new String(stored.get("/upload"), StandardCharsets.UTF_8).startsWith("HTMLDATA=") 
                    && new String(stored.get("/upload"), StandardCharsets.UTF_8).contains("fig+tree"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /** An image posted to the form URL whose reply names no new address (no "|url|") is reported as failed, not OK. */
    @Test
    void aPostedImageWhoseReplyNamesNoAddressIsReportedFailed() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        // The seeded reply OK carries no address between bars, so the POST answer names none.
        stored.put("reply", "OK".getBytes(StandardCharsets.UTF_8));
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SwingEditorApplet applet = start("<http url=\"" + base + "/upload\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");
            String[][][] list = new String[1][][];
            // A one-slot array lets the lambda hand the returned table back to the test thread.
            Thread upload = new Thread(() -> list[0] = applet.uploadToRepository("UPLOADIMAGES"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            SwingUtilities.invokeAndWait(() -> button(dialog, "Add All").doClick());
            SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
            // While the upload runs, any message dialog holding a JOptionPane is disposed so the
            // call can return, for up to about 10 s.
            for (int i = 0; i < 200 && upload.isAlive(); i++) { // the failure report
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog && find(((JDialog) window).getContentPane(), JOptionPane.class) != null) {
                        SwingUtilities.invokeAndWait(window::dispose);
                    }
                }
            }
            upload.join(20000);
            // The image was POSTed; only the reply is what marks it failed.
            assertTrue(stored.containsKey("/upload"), "stored: " + stored.keySet());
            // Column 3 of the first row holds the status.
            assertEquals("Failed", list[0][0][3]);
        } finally {
            server.stop(0);
        }
    }

    /** An image posted to the form URL whose reply comes in several reads takes the address the reply names. */
    @Test
    void aPostedImageTakesTheAddressOfAReplyReadInParts() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The reply names the address between bars and is padded with 10000 spaces, so it arrives
        // in several reads; base is known here because the server has already started.
        stored.put("reply", ("OK|" + base + "/stored/pic.png|" + " ".repeat(10000)).getBytes(StandardCharsets.UTF_8));
        try {
            SwingEditorApplet applet = start("<http url=\"" + base + "/upload\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");
            String[][][] list = new String[1][][];
            Thread upload = new Thread(() -> list[0] = applet.uploadToRepository("UPLOADIMAGES"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            SwingUtilities.invokeAndWait(() -> button(dialog, "Add All").doClick());
            SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
            for (int i = 0; i < 200 && upload.isAlive(); i++) { // the report
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog && find(((JDialog) window).getContentPane(), JOptionPane.class) != null) {
                        SwingUtilities.invokeAndWait(window::dispose);
                    }
                }
            }
            upload.join(20000);
            // Column 2 of the first row holds the address taken from the reply.
            assertEquals(base + "/stored/pic.png", list[0][0][2]);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A placed image dragged onto a folder that already holds a file of its name stays where it was when the
     * overwrite question is answered No or Cancel, and OK still puts it there. The drop handler hands the
     * dragged paths to moveNodesToFolder with the hovered folder selected.
     */
    @Test
    void aPlacedImageMovedOntoASameNamedFileStaysWhereItWasOnNoOrCancel() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        // The folder key and a same-named file inside it make the move meet an existing name.
        stored.put("/dav/sub/", new byte[0]);
        stored.put("/dav/sub/pic.png", PNG);
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SwingEditorApplet applet = start("<webdav url=\"" + base + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");
            Thread upload = new Thread(() -> applet.uploadToRepository("UPLOADIMAGES"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            JTree tree = find(dialog.getContentPane(), JTree.class);
            SwingUtilities.invokeAndWait(() -> button(dialog, "Add All").doClick());
            // After Add All the placed image is the last row of the tree.
            TreePath placed = tree.getPathForRow(tree.getRowCount() - 1);
            // Reflection reaches the private method that the drop handler calls, with the dragged
            // paths as its argument.
            java.lang.reflect.Method move = ObjectUploader.UploadDialog.class.getDeclaredMethod("moveNodesToFolder", TreePath[].class);
            move.setAccessible(true);
            int sub = 0;
            // Walks the rows from the top until the one showing sub.
            while (!"sub".equals(tree.getPathForRow(sub).getLastPathComponent().toString())) {
                sub++;
            }
            int folder = sub;
            SwingUtilities.invokeAndWait(() -> tree.expandRow(folder));
            for (String answer : new String[] {"No", "Cancel"}) {
                // The folder is selected again each round, standing for the folder under the drop.
                SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(folder)); // the hovered folder
                // invokeLater, because the overwrite question is modal and would block
                // invokeAndWait.
                SwingUtilities.invokeLater(() -> {
                    try {
                        move.invoke(dialog, (Object) new TreePath[] {placed});
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                });
                JDialog question = null;
                // Polls up to 10 s for a showing dialog holding a JOptionPane; the last one found
                // in window order is kept.
                for (int i = 0; i < 200 && question == null; i++) {
                    Thread.sleep(50);
                    for (Window window : Window.getWindows()) {
                        question = window.isShowing() && window instanceof JDialog && find(((JDialog) window).getContentPane(), JOptionPane.class) != null ? (JDialog) window : question;
                    }
                }
                JDialog asked = question;
                SwingUtilities.invokeAndWait(() -> button(asked, answer).doClick());
                // An empty invokeAndWait lets events queued by the answer run before the check.
                SwingUtilities.invokeAndWait(() -> { });
                // The image is still the last row with the same path after No and after Cancel.
                assertEquals(placed.toString(), String.valueOf(tree.getPathForRow(tree.getRowCount() - 1)), answer);
            }
            SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
            upload.join(20000);
            // The image was left at the top folder, so OK puts it at /dav/pic.png.
            assertArrayEquals(PNG, stored.get("/dav/pic.png"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A folder made in the upload dialog and renamed in place after a folder was made and an image placed in it
     * lists that folder once at its new place, and OK puts the image there.
     */
    @Test
    void aRenamedFolderListsItsFolderOnceAndKeepsThePlacedImage() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SwingEditorApplet applet = start("<webdav url=\"" + base + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");
            Thread upload = new Thread(() -> applet.uploadToRepository("UPLOADIMAGES"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            JTree tree = find(dialog.getContentPane(), JTree.class);
            for (String name : new String[] {"plans", "inner"}) { // New Folder on the selected folder: the root, then the new folder
                // Clicks the first JMenuItem found inside the tree's components, which stands for
                // New Folder.
                SwingUtilities.invokeLater(() -> find(tree, javax.swing.JMenuItem.class).doClick());
                answer(name, "OK");
                answer(null, "Yes"); // the test server finds every name, so the overwrite question comes too
            }
            // plans is the parent of the selection left by the second round.
            TreePath plans = tree.getSelectionPath().getParentPath();
            SwingUtilities.invokeAndWait(() -> {
                tree.setSelectionPath(plans);
                // Add All places the image in plans while plans is selected.
                button(dialog, "Add All").doClick();
                tree.setSelectionPath(plans);
                // Renames plans in place through the tree's editor field; stopEditing commits the
                // new name.
                tree.startEditingAtPath(plans);
                find(tree, JTextField.class).setText("drawings");
                tree.stopEditing();
            });
            List<String> children = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                // The children are read on the event thread before OK, in model order.
                for (int i = 0; i < tree.getModel().getChildCount(plans.getLastPathComponent()); i++) {
                    children.add(tree.getModel().getChild(plans.getLastPathComponent(), i).toString());
                }
                button(dialog, "OK").doClick();
            });
            upload.join(20000);
            // Each child appears once: the placed image first, then inner.
            assertEquals(List.of("pic.png", "inner"), children);
            // The image sits under the new name, so the rename reached the server as a move.
            assertArrayEquals(PNG, stored.get("/dav/drawings/pic.png"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /** A new folder made beside an image placed in the upload dialog leaves the image placed, and OK still puts it there. */
    @Test
    void aNewFolderBesideAPlacedImageKeepsTheImage() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SwingEditorApplet applet = start("<webdav url=\"" + base + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");
            Thread upload = new Thread(() -> applet.uploadToRepository("UPLOADIMAGES"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            JTree tree = find(dialog.getContentPane(), JTree.class);
            // Add All places the image, then row 0, the top folder, is selected for New Folder.
            SwingUtilities.invokeAndWait(() -> { button(dialog, "Add All").doClick(); tree.setSelectionRow(0); });
            SwingUtilities.invokeLater(() -> find(tree, javax.swing.JMenuItem.class).doClick());
            answer("plans", "OK");
            answer(null, "Yes");
            SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
            upload.join(20000);
            // The image stays at the top folder, not inside the new one.
            assertArrayEquals(PNG, stored.get("/dav/pic.png"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /** The page's uploadToRepository("UPLOADOBJECTS") lists the document's object in the upload dialog, and Add All and OK put it into the configured WebDAV folder. */
    @Test
    void theDocumentsObjectIsPutIntoTheConfiguredRepository() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        byte[] movie = "movie".getBytes(StandardCharsets.UTF_8);
        // The object's bytes are seeded at its source path, since a GET of a non-png path answers
        // only stored bytes.
        stored.put("/obj/tour.swf", movie);
        HttpServer server = serve(stored);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SwingEditorApplet applet = start("<webdav url=\"" + base + "/dav/\" username=\"user\" userpassword=\"secret\"/>");
            applet.setHTMLData("<html><head><title>t</title></head><body><p>fig <object data=\"" + base
                    + "/obj/tour.swf\" type=\"application/x-shockwave-flash\"></object></p></body></html>");
            Thread upload = new Thread(() -> applet.uploadToRepository("UPLOADOBJECTS"));
            upload.start();
            JDialog dialog = showing(ObjectUploader.UploadDialog.class, "Add All");
            SwingUtilities.invokeAndWait(() -> button(dialog, "Add All").doClick());
            SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
            upload.join(20000);
            // The object lands in the configured folder under its own file name.
            assertArrayEquals(movie, stored.get("/dav/tour.swf"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

    /** Waits for the next question, types the text into it where one is given, and presses the button. */
    static void answer(String text, String press) throws Exception {
        // Polls up to 10 s for a showing dialog holding both a JOptionPane and a button with this
        // text; the last match in window order is kept.
        JDialog question = null;
        for (int i = 0; i < 200 && question == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                question = window.isShowing() && window instanceof JDialog && button(window, press) != null && find(((JDialog) window).getContentPane(), JOptionPane.class) != null ? (JDialog) window : question;
            }
        }
        JDialog asked = question;
        SwingUtilities.invokeAndWait(() -> {
            if (text != null) {
                // The text goes into the first text field found in the question.
                find(asked.getContentPane(), JTextField.class).setText(text);
            }
            button(asked, press).doClick();
        });
        // The empty call lets events queued by the press run before the caller goes on.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Depth first, returns the first JButton whose text equals the given one exactly, or null;
     * text must not be null.
     */
    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
