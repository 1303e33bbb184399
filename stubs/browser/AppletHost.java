/*
 * Stand-in for the browser's Java plug-in, the applet's host program: the shortest host that does the browser's part.
 * It reads the <applet> tag and its <param>s from an HTML page, gives the applet an AppletStub and AppletContext
 * (code base and document base the page's folder, parameters from the page, showDocument printed, streams in memory),
 * hands the applet the page's window object, puts it in a window of the tag's size and calls init() and start().
 *
 * Usage: AppletHost [page.html]   (default: example/editor.html)
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Map<String, String> tag = new HashMap<>();
    final Map<String, String> params = new HashMap<>();
    final Map<String, InputStream> streams = new HashMap<>();
    final URL documentBase;
    final URL codeBase;
    public final PageWindow window = new PageWindow();
    public Applet applet;

    public AppletHost(File page) throws Exception {
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        Matcher m = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
        if (!m.find()) {
            throw new IllegalArgumentException("no <applet> tag in " + page);
        }
        attributes(m.group(1), tag);
        Matcher p = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(m.group(2));
        while (p.find()) {
            Map<String, String> a = new HashMap<>();
            attributes(p.group(1), a);
            params.put(a.get("name").toUpperCase(), a.get("value"));
        }
        documentBase = page.getAbsoluteFile().toURI().toURL();
        codeBase = new URL(documentBase, tag.containsKey("codebase") ? tag.get("codebase") + "/" : ".");
    }

    private static void attributes(String text, Map<String, String> into) {
        Matcher a = ATTR.matcher(text);
        while (a.find()) {
            String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            into.put(a.group(1).toLowerCase(), v);
        }
    }

    /** The window the applet is shown in, as the page shows it before the applet starts. */
    JFrame frame;

    /**
     * Creates the applet named by the tag's code attribute, hands it its window object, shows it in a
     * window of the tag's size (as the browser shows it in the page), runs init(), makes it visible and runs start().
     */
    public Applet start() throws Exception {
        String code = tag.get("code").replaceAll("\\.class$", "");
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        if (applet instanceof javax.swing.JApplet) {
            ((javax.swing.JApplet) applet).getRootPane().putClientProperty(JSObject.class, window);
        }
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame(tag.getOrDefault("name", tag.get("code")));
            // As the browser's plug-in does, the applet stays hidden until init() has run.
            applet.setVisible(false);
            frame.getContentPane().add(applet);
            frame.getContentPane().setPreferredSize(new java.awt.Dimension(
                    Integer.parseInt(tag.getOrDefault("width", "800")),
                    Integer.parseInt(tag.getOrDefault("height", "600"))));
            frame.pack();
            frame.setVisible(true);
        });
        applet.init();
        SwingUtilities.invokeAndWait(() -> {
            applet.setVisible(true);
            frame.validate();
        });
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new File(args.length > 0 ? args[0] : "example/editor.html"));
        host.start();
        host.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    // AppletStub
    public boolean isActive() { return applet != null; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name.toUpperCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return name.equals(tag.get("name")) ? applet : null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println("status " + status); }

    public void setStream(String key, InputStream stream) throws java.io.IOException {
        if (stream == null) {
            streams.remove(key);
        } else {
            streams.put(key, new ByteArrayInputStream(stream.readAllBytes()));
        }
    }
    public InputStream getStream(String key) { return streams.get(key); }
    public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
}
