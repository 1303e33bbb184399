package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.sun.net.httpserver.HttpServer;

/**
 * The applet's server jobs, started through the example host from a copy of the example page whose parameters name
 * an in-process HTTP server on 127.0.0.1: the post of the document (the SAVE action and postDocumentToServer), the
 * loader of SETHTMLDATAURL with its redirect, and the heartbeat. The host records showDocument calls, the server
 * the requests. Runs under Xvfb.
 */
class ServerJobsTest {

    static String base;
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Stays up for the run: the applets' heartbeats call it until the JVM ends, as they do in the page. */
    @BeforeAll
    static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/broken") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the applet from a copy of the example page with these parameters and configuration elements; the host records the shown documents. */
    static AppletHost start(String params, String config, List<String> shown) throws Exception {
        Path dir = Files.createTempDirectory("page");
        for (String file : new String[] {"config.xml", "uiconfig.xml", "document.html"}) {
            Files.copy(Path.of("example", file), dir.resolve(file));
        }
        // the configuration names the custom field that is posted with the document
        Files.writeString(dir.resolve("config.xml"), Files.readString(dir.resolve("config.xml"))
                .replace("</config>", config.replace("BASE", base) + "<customfield value=\"id 7\"/></config>"));
        Files.writeString(dir.resolve("editor.html"), "<applet code=\"com.dallator.eop.japplet.SwingEditorApplet\" name=\"editor\""
                + " width=\"900\" height=\"600\"><param name=\"LOCALE\" value=\"en_US\"><param name=\"CONFIGURL\" value=\"config.xml\">"
                + "<param name=\"UICONFIGURL\" value=\"uiconfig.xml\"><param name=\"JSOBJECT\" value=\"editor\">"
                + params.replace("BASE", base) + "</applet>");
        AppletHost host = new AppletHost(dir.resolve("editor.html").toFile()) {
            public void showDocument(URL url) {
                shown.add(url.toString());
            }
        };
        host.start();
        return host;
    }

    /** Waits until the list, read under the given lock, holds a matching entry. */
    static boolean waitFor(Object lock, List<String> list, Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            synchronized (lock) {
                if (list.stream().anyMatch(match)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * B3: SAVE posts HTMLDATA, STYLESHEETDATA (the document's style sheet) and the configuration's CUSTOMFIELD,
     * url-encoded in the page's ENCODING, with the cookie to GETHTMLDATAURL, then shows GET_OK_URL and fires
     * ONDATAPOSTED; a post the server fails shows GET_ERROR_URL and fires ONDATAPOSTEDERROR. A7: the page's document loads and SET_OK_URL is shown; the heartbeat GETs HEARTBEATURL
     * with the cookie every HEARTBEATINTERVAL ms.
     */
    @Test
    void postLoaderAndHeartbeat() throws Exception {
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        AppletHost host = start("<param name=\"SETHTMLDATAURL\" value=\"document.html\">"
                + "<param name=\"SET_OK_URL\" value=\"BASE/loaded\"><param name=\"GETHTMLDATAURL\" value=\"BASE/save\">"
                + "<param name=\"GET_OK_URL\" value=\"BASE/saved\"><param name=\"GET_ERROR_URL\" value=\"BASE/notsaved\">"
                + "<param name=\"ENCODING\" value=\"ISO-8859-1\">"
                + "<param name=\"ONDATAPOSTED\" value=\"posted\"><param name=\"ONDATAPOSTEDERROR\" value=\"notPosted\">"
                + "<param name=\"HEARTBEATURL\" value=\"BASE/beat\"><param name=\"HEARTBEATINTERVAL\" value=\"100\">",
                "<eopeventhandling><oneditorloaded value=\"configLoaded\"/></eopeventhandling>", shown);
        SwingEditorApplet applet = (SwingEditorApplet) host.applet;
        assertTrue(waitFor(shown, shown, (base + "/loaded")::equals), shown.toString());
        assertTrue(applet.getHTMLData().contains("Example document"));
        // E1: the configuration's loaded handler reaches the page; the custom field and the ENCODING are no handlers
        assertTrue(waitFor(host.window, host.window.calls, "EOP_callEventHandler[editor, configLoaded, null, false]"::equals));
        applet.callOnEditorFocused();
        applet.setCookie("sid=1");
        applet.setHTMLData("<html><head><title>t</title><style type=\"text/css\">p { color: red; }</style></head><body><p>caf\u00e9</p></body></html>");

        applet.invokeAction("SAVE");
        assertTrue(waitFor(requests, requests, r -> r.startsWith("POST /save application/x-www-form-urlencoded; charset=ISO-8859-1 sid=1 HTMLDATA=")
                && r.contains("caf%E9") && r.contains("&STYLESHEETDATA=p+%7B+color%3A+red%3B") && r.endsWith("&CUSTOMFIELD=id+7")));
        assertTrue(waitFor(shown, shown, (base + "/saved")::equals), shown.toString());
        assertTrue(waitFor(host.window, host.window.calls, "EOP_callEventHandler[editor, posted, null, false]"::equals));

        applet.postDocumentToServer(base + "/broken");
        assertTrue(waitFor(shown, shown, (base + "/notsaved")::equals), shown.toString());
        assertTrue(waitFor(host.window, host.window.calls, "EOP_callEventHandler[editor, notPosted, null, false]"::equals));
        synchronized (host.window) {
            assertTrue(host.window.calls.stream().noneMatch(c -> c.contains("id 7") || c.contains("ISO-8859-1")), host.window.calls.toString());
        }

        long beats = beats();
        Thread.sleep(1000);
        assertTrue(beats() >= beats + 3, "heartbeats with the cookie in a second: " + (beats() - beats));

        // the heartbeat ends with the applet: no beat fails on the destroyed applet
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            applet.destroy();
            Thread.sleep(1000);
        } finally {
            System.setErr(stderr);
        }
        assertTrue(!err.toString().contains("getCookie"), err.toString());
    }

    /** A4: the configuration's autosave posts the document to its target every interval seconds. */
    @Test
    void autosavePostsTheDocumentAtTheConfiguredInterval() throws Exception {
        start("", "<autosave mode=\"post\" target=\"BASE/autosave\" interval=\"1\"/>", new ArrayList<>());
        assertTrue(waitFor(requests, requests, r -> r.startsWith("POST /autosave ") && r.contains("HTMLDATA=")));
        long posts = count("POST /autosave ");
        Thread.sleep(2500);
        assertTrue(count("POST /autosave ") >= posts + 2, "posts in 2.5 s: " + (count("POST /autosave ") - posts));
    }

    static long beats() {
        synchronized (requests) {
            return requests.stream().filter("GET /beat null sid=1 "::equals).count();
        }
    }

    static long count(String start) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(start)).count();
        }
    }

    /** A7: a SETHTMLDATAURL that names no document shows SET_ERROR_URL. */
    @Test
    void aMissingDocumentShowsTheSetErrorUrl() throws Exception {
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        start("<param name=\"SETHTMLDATAURL\" value=\"missing.html\"><param name=\"SET_OK_URL\" value=\"BASE/loaded\">"
                + "<param name=\"SET_ERROR_URL\" value=\"BASE/notloaded\">", "", shown);
        assertTrue(waitFor(shown, shown, (base + "/notloaded")::equals) && !shown.contains(base + "/loaded"), shown.toString());
    }
}
