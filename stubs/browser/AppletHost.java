/*
 * Stand-in for a browser with the Java plug-in, which no browser here has. It does the host's
 * part only: puts wise.NusearchApplet into a Frame with an AppletStub and an AppletContext (code
 * base: the web app's URL; showDocument prints the URL it is given), calls init and start, and
 * does the page's part: a search field with a "go!" button that calls performSearch, and prev and
 * next buttons that call skipUp and skipDown. The page's JavaScript functions are the JSObject
 * stand-in's, which print each call.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import wise.NusearchApplet;

public class AppletHost implements AppletStub, AppletContext {

    public final NusearchApplet applet = new NusearchApplet();
    public final Frame frame = new Frame("nuSearch");
    final URL code_base;

    public AppletHost(URL code_base) {
        this.code_base = code_base;
        final TextField terms = new TextField(24);
        Button go = new Button("go!");
        Button prev = new Button("prev");
        Button next = new Button("next");
        go.addActionListener(e -> applet.performSearch(terms.getText()));
        prev.addActionListener(e -> applet.skipUp());
        next.addActionListener(e -> applet.skipDown());
        Panel page = new Panel();
        page.add(terms);
        page.add(go);
        page.add(prev);
        page.add(next);
        frame.add(page, BorderLayout.NORTH);
        frame.add(applet, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        applet.setStub(this);
    }

    public void start() {
        applet.init();
        applet.start();
        frame.setSize(420, 640);
        frame.setVisible(true);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return code_base;
    }

    public URL getCodeBase() {
        return code_base;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList((Applet) applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    public static void main(String[] args) throws Exception {
        new AppletHost(new URL(NusearchApplet.NUSEARCH_HOST + "nujava/")).start();
    }
}
