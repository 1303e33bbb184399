package com.dallator.eop.japplet.about;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;
import com.sun.net.httpserver.HttpServer;

/**
 * The image upload job (the applet's uploadImages, the controller's uploadObjects("UPLOADIMAGES")):
 * the controller connects to the WebDAV folder that the configuration's uploadimagesmethod names,
 * the object upload dialog lists the document's remote image, Add all and OK place it in the folder,
 * and its bytes are PUT there. The WebDAV server is a tiny in-process one on 127.0.0.1. Runs under Xvfb.
 */
class ObjectUploaderTest {

    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    void theDocumentsImageIsPutIntoTheWebdavFolder() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = new byte[0];
            int code = 200;
            switch (exchange.getRequestMethod()) {
            case "PROPFIND":
                code = 207;
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>" + path
                        + "</D:href><D:propstat><D:prop><D:displayname>dav</D:displayname><D:resourcetype><D:collection/></D:resourcetype>"
                        + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>").getBytes(StandardCharsets.UTF_8);
                break;
            case "PUT":
                stored.put(path, body);
                code = 201;
                break;
            case "GET":
                answer = path.endsWith(".png") ? PNG : answer;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                break;
            default:
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            EditorBean2 bean = new EditorBean2();
            // the image upload's WebDAV folder, as the configuration names it
            bean.setConfigFile("<?xml version=\"1.0\"?><config><uploadimagesmethod><webdav url=\"" + base
                    + "/dav/\" username=\"user\" userpassword=\"secret\"/></uploadimagesmethod></config>");
            bean.setDocumentContent("<html><head><title>t</title></head><body><p>a <img src=\"" + base + "/src/pic.png\" alt=\"pic\"/></p></body></html>");

            SwingEditorApplet applet = new SwingEditorApplet();
            URL codeBase = new URL(base + "/");
            applet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return codeBase; }
                public URL getCodeBase() { return codeBase; }
                public String getParameter(String name) { return null; }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) { }
            });
            JFrame frame = new JFrame();
            SwingUtilities.invokeAndWait(() -> {
                frame.add(bean);
                frame.setSize(600, 400);
                frame.setVisible(true);
            });
            EditorController controller = new EditorController(bean, applet);
            Thread upload = new Thread(() -> controller.uploadObjects("UPLOADIMAGES"));
            upload.start();

            JDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    if (window instanceof ObjectUploader.UploadDialog && window.isShowing()) {
                        dialog = (JDialog) window;
                    }
                }
            }
            JButton addAll = button(dialog, bean.getLangBase().getString("UPLOADOBJDLG_ADDALL"));
            JButton ok = button(dialog, bean.getLangBase().getString("BTN_OK"));
            SwingUtilities.invokeAndWait(addAll::doClick);
            SwingUtilities.invokeAndWait(ok::doClick);
            upload.join(20000);
            frame.dispose();

            assertArrayEquals(PNG, stored.get("/dav/pic.png"), "stored: " + stored.keySet());
        } finally {
            server.stop(0);
        }
    }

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
