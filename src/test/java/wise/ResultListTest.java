/*
 * Drives the applet's ListCanvas and the client DownloadController with no browser. The first test
 * seeds the static term-to-ids cache ListCanvas.indices and starts a two-term search. It then
 * feeds the second term's ids one at a time, as a stream would, and expects one item per id found
 * under both terms. The second test allows one download thread against a server that holds every
 * response open, and checks how the running slot, the waiting queue and the thread list stay in
 * step.
 */
package wise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import wise.server.TestData;

/** The applet's result list and its download controller, on their own. */
class ResultListTest {

    /**
     * Builds the raw Vector of Integer ids that ListCanvas.indices holds for a cached term.
     */
    static Vector ids(int... values) {
        Vector v = new Vector();
        for (int value : values) v.add(Integer.valueOf(value));
        return v;
    }

    @Test
    void aCachedTermAndAStreamedTermMatchFromTheFirstId() throws Exception {
        NusearchApplet.download_controller = new DownloadController();
        ListCanvas list = new ListCanvas(new NusearchApplet());
        ListCanvas.indices.put("cached", ids(1, 2));
        list.startSearch(new Vector(java.util.List.of("cached", "streamed")));
        // the streamed term's ids, as IndexStream hands them on
        list.addReference(1, "streamed", false);
        list.addReference(2, "streamed", false);
        // Ids 1 and 2 are under both terms, so each yields one item, in the order the streamed ids
        // arrived.
        assertEquals(2, ListCanvas.items.size());
        assertEquals(Integer.valueOf(1), ((ListItem) ListCanvas.items.get(0)).url_id);

        // an item with no page yet paints its url alone
        ListItem waiting = (ListItem) ListCanvas.items.get(1);
        // The url is set by hand because the item has no page to take one from; the test passes if
        // painting it does not throw.
        waiting.url = "http://www.waiting.example/";
        waiting.paint(new BufferedImage(250, 400, BufferedImage.TYPE_INT_RGB).getGraphics(), 0, 250, 400, 1);
    }

    /**
     * Ignores every page, since the test inspects only the controller's own bookkeeping.
     */
    static class Listener implements DownloadListener {
        public void pageReady(PageObject page) {
        }
    }

    @Test
    void eachPageTakesOneDownloadSlotAndEveryStartedThreadCanBeExpunged() throws Exception {
        // Every response waits on this latch, so no download finishes by itself; the finally block
        // releases it so the server can stop.
        CountDownLatch release = new CountDownLatch(1);
        Server pages = TestData.serve(0, req -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
            return "<html><head><title>t</title></head></html>";
        });
        try {
            // MAX_THREADS is static and keeps the value 1 in this JVM after the test. With one
            // slot, page 0 starts and pages 1 and 2 wait.
            DownloadController.MAX_THREADS = 1;
            DownloadController controller = new DownloadController();
            PageObject[] page = new PageObject[3];
            for (int i = 0; i < 3; i++) {
                page[i] = new PageObject(TestData.base(pages) + i + ".html");
                controller.requestPage(page[i], new Listener(), false);
            }
            // the first page reports its title and later its end, with no listener left to take them
            controller.pageReady(page[0]);
            // Page 0 is reported twice, but its slot is freed only once: afterwards page 1 runs,
            // page 2 still waits, and page 1's thread is in the list that can be expunged.
            controller.pageReady(page[0]);
            assertEquals(1, controller.download_threads.size());
            assertEquals(1, controller.pages_waiting.size());
            assertTrue(controller.threads.contains(page[1].download_thread));
        } finally {
            release.countDown();
            pages.stop();
        }
    }
}
