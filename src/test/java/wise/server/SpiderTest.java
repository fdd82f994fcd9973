/*
 * Runs DistributedSpider and the server's DownloadHelper against a local page server and the web
 * app, then tests the server-side DownloadController's cache, queue and cancel rules. The page
 * server answers /s1.html to /s3.html and /slow.html with a small titled page holding one link,
 * and 404 for anything else. /slow.html blocks on a shared latch until the second test or stop
 * releases it.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wise.DownloadListener;
import wise.PageObject;
import wise.PageProcessor;

/** The spider against request_urls.jsp of the web app, and the server's download controller. */
class SpiderTest {

    static Server pages;
    static String site;
    /**
     * Counted down in the controller test and again in stop; a second countDown on a released
     * latch does nothing.
     */
    static final CountDownLatch slow_page = new CountDownLatch(1);

    static String page(int i) {
        return "<html><head><title>Spidered " + i + "</title></head><body>spider words " + i
            + " <a href=\"/other" + i + ".html\">linked anchor</a></body></html>";
    }

    @BeforeAll
    static void start() throws Exception {
        pages = TestData.serve(0, req -> {
            String target = req.getRequestURI();
            if (target.equals("/slow.html")) {
                try {
                    slow_page.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                }
            }
            // charAt(2) is the digit after "/s"; for /slow.html it is 'l', so the page is page(108
            // - 48), page(60).
            return target.matches("/s[1-3].html|/slow.html") ? page(target.charAt(2) - '0') : null;
        });
        site = TestData.base(pages);
    }

    @AfterAll
    static void stop() throws Exception {
        slow_page.countDown();
        pages.stop();
    }

    @Test
    void spiderDownloadsTheListedUrlsIndexesThemAndPostsTheReferences() throws Exception {
        WebApp.makeFolders();
        new File(DiscIndex.INDEX_FILENAME).delete();
        for (int id = 1; id <= 4; id++) {
            // Url 4, s4.html, gets a 404 from the page server, so it should yield no references.
            DiscIndex.getDiscIndex().putRecord(new URLObject(site + "s" + id + ".html", 5), id);
        }
        WebApp app = new WebApp().start();
        try {
            DistributedSpider spider = new DistributedSpider();
            // packageResults posts to this address without the "/nujava/" suffix.
            PageProcessor.NUSEARCH_URL = app.base.substring(0, app.base.length() - "/nujava/".length());
            // one pass over the listed urls: the list, each url in turn, then the end of the list
            for (int i = 0; i < 6; i++) {
                // Each step waits until DownloadHelper has no download in progress.
                TestData.waitUntil(20, () -> !DownloadHelper.busy());
                spider.spiderOnce();
            }
            // All download threads must end before the references are read.
            TestData.waitUntil(20, () -> DownloadHelper.threads.size() == 0);
            for (int id = 1; id <= 3; id++) {
                Vector refs = (Vector) PageProcessor.pending_references.get(site + "s" + id + ".html");
                assertNotNull(refs, "references of page " + id);
                // Each page's link to /other<i>.html is recorded too, though that page is never
                // fetched.
                assertNotNull(PageProcessor.pending_references.get(site + "other" + id + ".html"));
            }
            // The 404 page adds nothing to pending_references.
            assertNull(PageProcessor.pending_references.get(site + "s4.html"));

            PageProcessor.packageResults();
            for (int id = 1; id <= 3; id++) {
                URLObject record = DiscIndex.getDiscIndex().getRecord(id);
                assertEquals("Spidered " + id, record.title);
                // The stored checksum is the one findChecksum gives for the exact body served.
                assertEquals(PageObject.findChecksum(page(id)), record.checksum);
            }

            // a server that takes the connection and sends nothing: the download ends all the same
            try (ServerSocket silent = new ServerSocket(0)) {
                // The request has the same form as a line of the servlet's answer: id, a number,
                // then the url.
                DownloadHelper.requestPage("9 0 http://127.0.0.1:" + silent.getLocalPort() + "/");
                TestData.waitUntil(10, () -> DownloadHelper.threads.size() == 0);
            }
        } finally {
            app.stop();
        }
    }

    static class Listener implements DownloadListener {
        /**
         * Collects each page delivered, in order, for the assertions.
         */
        final Vector pages = new Vector();

        public void pageReady(PageObject page) {
            pages.add(page);
        }
    }

    @Test
    void serverDownloadControllerDeliversCachesQueuesAndCancels() throws Exception {
        // Both limits are static and stay at 1 for later tests in this JVM.
        DownloadController.MAX_THREADS = 1;
        DownloadController.MAX_WAITING = 1;
        DownloadController controller = new DownloadController();
        Listener first = new Listener();
        controller.requestPage(site + "s1.html", first, true);
        TestData.waitUntil(20, () -> first.pages.size() == 1);
        // The delivered body is the served text, unchanged.
        assertEquals(page(1), ((PageObject) first.pages.get(0)).body);
        // a finished download is no longer tracked
        assertEquals(0, controller.threads.size());

        // a cached page is handed over at once
        Listener again = new Listener();
        controller.requestPage(site + "s1.html", again, true);
        // The second listener gets the very PageObject the first one got, not a new download.
        assertSame(first.pages.get(0), again.pages.get(0));

        // past MAX_THREADS a url waits, and starts when the running one is ready
        Listener slow = new Listener();
        Listener queued = new Listener();
        controller.requestPage(site + "slow.html", slow, true);
        controller.requestPage(site + "s2.html", queued, true);
        // slow.html holds the one thread, and s2.html waits in the queue.
        assertTrue(controller.busy());
        assertEquals(0, queued.pages.size());
        slow_page.countDown();
        TestData.waitUntil(20, () -> queued.pages.size() == 1);
        assertEquals(1, slow.pages.size());
        // Releasing the latch ends slow.html; s2.html then starts and finishes, and the controller
        // is idle again.
        assertFalse(controller.busy());

        // expungeQueue cancels the started downloads and forgets the waiting ones
        Listener cancelled = new Listener();
        controller.requestPage(site + "s3.html", cancelled, true);
        // s3.html takes the one thread, and missing.html fills the one waiting place.
        controller.requestPage(site + "missing.html", cancelled, true);
        Vector started = new Vector(controller.threads);
        controller.expungeQueue();
        // Each download that had started is flagged to cancel rather than waited for.
        for (int i = 0; i < started.size(); i++) assertTrue(((SpiderDownloadThread) started.get(i)).cancel);
        assertFalse(controller.busy());
        // The waiting url is dropped, and no thread is tracked any longer.
        assertEquals(0, controller.threads.size());
    }
}
