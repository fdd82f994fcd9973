/*
 * Serves result pages from a local server and writes an old-format index of eight records, each
 * with the words "two" and "words". It converts that index, then starts the index server, the web
 * app and the applet in AppletHost. One search for "two words" runs before any test, and setup
 * waits until every list item reaches state 2 or more. The tests then share that finished list,
 * its download results and the recorded JavaScript calls. The skip test moves the shared
 * item_offset and puts it back.
 */
package wise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import netscape.javascript.JSObject;
import wise.server.ConvertIndex;
import wise.server.DiscIndex;
import wise.server.DistributedIndex;
import wise.server.TestData;
import wise.server.URLObject;
import wise.server.WebApp;

/** The applet in its browser stand-in against the web app and one index server. */
class AppletTest {

    /** The page's JavaScript functions: records each call. */
    static class Window extends JSObject {
        /**
         * last() holds the synchronized list's own lock while it scans, so a call added from
         * another thread cannot break the scan.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        /**
         * call("disablePrev", {false}) is recorded as "disablePrev(false)", with several arguments
         * joined by "|".
         */
        public Object call(String function, Object[] args) {
            StringBuffer call = new StringBuffer(function + "(");
            for (int i = 0; i < args.length; i++) call.append(i > 0 ? "|" : "").append(args[i]);
            calls.add(call.append(")").toString());
            return null;
        }

        /**
         * Scans from the newest call backwards and returns "" if nothing matches. The added "("
         * keeps a name from matching a longer name that starts the same way.
         */
        String last(String function) {
            synchronized (calls) {
                for (int i = calls.size() - 1; i >= 0; i--) {
                    if (calls.get(i).startsWith(function + "(")) return calls.get(i);
                }
            }
            return "";
        }
    }

    static WebApp app;
    static Server pages;
    static String site;
    static AppletHost host;
    static Window window = new Window();
    static final int RESULTS = 8;

    /**
     * The head holds a script so the preview test can check it is dropped. The link is relative,
     * so the preview test can also check it is made absolute against the site.
     */
    static String body(int i) {
        return "<html><head><title>Page " + i + "</title><script>steal()</script></head><body>"
            + "<p>two words on page " + i + "</p><a href=\"next" + i + ".html\">next page</a></body></html>";
    }

    @BeforeAll
    static void start() throws Exception {
        // result pages 1..7; page 8 cannot be fetched
        pages = TestData.serve(0, req -> req.getRequestURI().matches("/p[1-7].html") ? body(req.getRequestURI().charAt(2) - '0') : null);
        // The page number comes from charAt(2), the digit after "/p". Any other URI gets null.
        site = TestData.base(pages);

        WebApp.makeFolders();
        TestData.clear("index");
        TestData.clear("old_index");
        new File(DiscIndex.INDEX_FILENAME).delete();
        int[] ids = new int[RESULTS];
        float[] ratings = new float[RESULTS];
        for (int id = 1; id <= RESULTS; id++) {
            URLObject record = new URLObject(site + "p" + id + ".html", 0);
            record.title = "Result " + id;
            DiscIndex.getDiscIndex().putRecord(record, id);
            ids[id - 1] = id;
            // Ratings fall as ids rise, so page 1 is rated highest, 99, and page 8 lowest, 92.
            ratings[id - 1] = 100 - id;
        }
        for (String word : new String[] {"two", "words"}) {
            TestData.writeOldIndex(TestData.hash(word), new String[] {word}, new int[][] {ids}, new float[][] {ratings});
        }
        ConvertIndex.main(new String[0]);
        Thread index_server = new Thread(() -> DistributedIndex.main(new String[0]));
        index_server.setDaemon(true);
        index_server.start();
        app = new WebApp().start();

        // Cutting "nujava/" off the app's base gives a host that ends in "/".
        // DownloadController.index cuts that last "/" off before its own path is added.
        NusearchApplet.NUSEARCH_HOST = app.base.substring(0, app.base.length() - "nujava/".length());
        host = new AppletHost(new URL(app.base));
        host.start();
        // Set before the search, so every call the search makes to the page is recorded.
        host.applet.browser_window = window;
        host.applet.performSearch("two words");
        TestData.waitUntil(30, () -> {
            int done = 0;
            for (int i = 0; i < ListCanvas.items.size(); i++) {
                if (((ListItem) ListCanvas.items.elementAt(i)).state >= 2) done++;
            }
            return done == RESULTS;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        host.frame.dispose();
        app.stop();
        pages.stop();
    }

    static ListItem item(int i) {
        return NusearchApplet.list.item(i);
    }

    @Test
    void searchListsDownloadsAndPreviewsTheResults() {
        assertEquals(RESULTS, NusearchApplet.list.numItems());
        for (int i = 0; i < RESULTS; i++) {
            assertEquals(site + "p" + (i + 1) + ".html", item(i).url);
            // The seven served pages end in state 2 and the unfetchable eighth ends in state 3.
            assertEquals(i < 7 ? 2 : 3, item(i).state);
        }
        assertEquals("Page 1", item(0).page.title);
        String preview = window.last("nusearch_preview");
        assertTrue(preview.contains("two words on page"), preview);
        assertTrue(preview.contains("<a href=\"" + site + "next"), preview);
        assertFalse(preview.contains("steal"), preview);
        assertTrue(window.calls.contains("changeLogo(nulogo_searching.gif)"));
    }

    @Test
    void hoverPreviewsAndClickShowsTheRowUnderThePointer() throws Exception {
        // rows are 80 pixels high; y 175 lies in the third row
        host.applet.listFingered(new MouseEvent(NusearchApplet.list, MouseEvent.MOUSE_MOVED, 0, 0, 20, 175, 0, false));
        assertTrue(item(2).highlighted);
        assertFalse(item(0).highlighted);
        assertTrue(window.last("nusearch_preview").contains("two words on page 3"));

        String out = TestData.printed(() -> host.applet.listClicked(
            new MouseEvent(NusearchApplet.list, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 175, 1, false)));
        assertTrue(out.contains("showDocument: " + site + "p3.html"), out);
    }

    @Test
    void skipDownAndUpPageTheRowsAndTellThePage() throws Exception {
        int per_page = ListCanvas.items_per_page;
        assertTrue(per_page > 0 && per_page < RESULTS);
        window.calls.clear();
        // Two presses leave the offset at one page's worth, after which next is disabled and prev
        // enabled.
        host.applet.skipDown();
        host.applet.skipDown();
        assertEquals(per_page, ListCanvas.item_offset);
        TestData.waitUntil(30, () -> window.last("disablePrev").equals("disablePrev(false)")
            && window.last("disableNext").equals("disableNext(true)"));
        host.applet.skipUp();
        assertEquals(0, ListCanvas.item_offset);
        TestData.waitUntil(30, () -> window.last("disablePrev").equals("disablePrev(true)")
            && window.last("disableNext").equals("disableNext(false)"));
    }

    @Test
    void downloadedPagesAreIndexedAndUploadedToTheServlet() throws Exception {
        // the list's thread packages results about every 10 s
        TestData.waitUntil(30, () -> {
            try {
                return DiscIndex.getDiscIndex().getRecord(1).title.equals("Page 1");
            } catch (Exception ex) {
                return false;
            }
        });
        // The uploaded record must carry the checksum of the exact body the page server sent.
        assertEquals(PageObject.findChecksum(body(1)), DiscIndex.getDiscIndex().getRecord(1).checksum);
    }

    @Test
    void getUrlAsksTheServlet() {
        // Asks for record 5 and expects the URL it was stored with.
        assertEquals(site + "p5.html", host.applet.getURL(Integer.valueOf(5)));
    }
}
