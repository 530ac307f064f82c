/*
 * Stand-in for the browser that hosts an applet: the start of every program. It reads an HTML
 * page, takes its <applet code= width= height=> and <param name= value=> tags, creates the applet
 * class by name and gives it a stub (the parameters; code and document base are the page's
 * folder) and a context (status and documents are printed). The applet goes into a Frame of its
 * size, which is shown before init() and start() are called.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<\\s*(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, InputStream> streams = new HashMap<>();
    final URL base;
    Applet applet;
    Frame frame;

    AppletHost(URL base) {
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        Frame frame = open(new File(args[0])).frame;
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /** Reads the page, builds its applet in a shown Frame, then calls init() and start(). */
    public static AppletHost open(File page) throws Exception {
        AppletHost host = new AppletHost(page.getAbsoluteFile().getParentFile().toURI().toURL());
        String html = new String(Files.readAllBytes(page.toPath()), "ISO-8859-1");
        Matcher tag = TAG.matcher(html);
        String code = null;
        int width = 0, height = 0;
        while (tag.find()) {
            Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                String value = attribute.group(3) != null ? attribute.group(3)
                        : attribute.group(4) != null ? attribute.group(4) : attribute.group(5);
                attributes.put(attribute.group(1), value);
            }
            if (tag.group(1).equalsIgnoreCase("applet")) {
                code = attributes.get("code").replaceAll("\\.class$", "");
                width = Integer.parseInt(attributes.get("width"));
                height = Integer.parseInt(attributes.get("height"));
            } else if (attributes.containsKey("name")) {
                host.parameters.put(attributes.get("name"), attributes.get("value"));
            }
        }
        host.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        host.applet.setPreferredSize(new Dimension(width, height));
        host.applet.setSize(width, height);
        host.frame = new Frame(code);
        host.frame.add(host.applet);
        host.frame.pack();
        // As in a browser, the applet is shown once init() has run, and then started.
        host.applet.setVisible(false);
        host.frame.setVisible(true);
        host.applet.init();
        host.applet.setVisible(true);
        host.applet.start();
        return host;
    }

    // AppletStub

    public boolean isActive() {
        // Always true here, even after stop(); a browser's stub reports active only between
        // start() and stop().
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        // Always null, where a browser's context gives a clip for the URL.
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        // Always null, even for a name on the page; a browser finds applets on the page by name.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singleton(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("showStatus " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
