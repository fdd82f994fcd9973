package wise.server;

import java.util.Vector;

import wise.PageObject;
import wise.PageProcessor;

/**
 * This class controls downloading of pages from the web
 *
 */

public class DownloadHelper {

    public static int MAX_THREADS = 5;
    public static long QUEUE_WAIT = 100;
    public static long MAX_AGE = 60000;

    /**
     * threads and start_time are parallel lists: index i in both is the same download, so every
     * add or remove must touch both.
     */
    static Vector threads = new Vector();
    static Vector start_time = new Vector(); // start times of threads

    /**
     * This method blocks while there are too many threads, then starts a download thread
     * @param url
     */
    public synchronized static void requestPage(String url) {
        Nusearch3DSaver.log("threads.size() = " + threads.size());
        checkForOldThreads();

        // Blocks the caller, and any other requestPage caller, while MAX_THREADS are running.
        // Dropping threads older than MAX_AGE lets the loop end even if no page arrives.
        while (threads.size() >= MAX_THREADS) {
            Thread.currentThread().yield();
            checkForOldThreads();
            Nusearch3DSaver.log("waiting");
            try {
                Thread.currentThread().sleep(QUEUE_WAIT);
            } catch (InterruptedException ex) {
                Nusearch3DSaver.log("sleep exception: " + ex);
                ex.printStackTrace();
            }
        }
        try {
            // the parallel lists change together, under the lock of threads
            synchronized (threads) {
                RemoteDownloadThread rdt = new RemoteDownloadThread(url);
                threads.addElement(rdt);
                start_time.addElement(new Long(System.currentTimeMillis()));
            }

        } catch (Exception ex) {
            Nusearch3DSaver.log("exception requesting page is " + ex);
        }
    }

    /**
     * Removes the finished thread and passes the page on for processing
     * @param p the page object returned by the thread
     * @param t the thread that downloaded the page
     */
    public static void pageReady(PageObject p, RemoteDownloadThread t) {
        // t must still be listed: if it was already dropped as old, indexOf gives -1 and
        // removeElementAt throws.
        synchronized (threads) {
            int id = threads.indexOf(t);
            threads.removeElementAt(id);
            start_time.removeElementAt(id);
        }

        // A null page frees the slot without processing anything.
        if (p != null) {
            PageProcessor.process(p);
        }
    }

    public static boolean busy() {
        checkForOldThreads();
        return (threads.size() >= MAX_THREADS);
    }

    /**
     * Check for old threads that must have died quietly
     */
    public static void checkForOldThreads() {
        synchronized (threads) {
        for (int i = 0; i < start_time.size(); i++) {
            long start = ((Long)start_time.elementAt(i)).longValue();
            // MAX_AGE is in milliseconds: 60000 is one minute.
            if (System.currentTimeMillis() - start > MAX_AGE) {
                Nusearch3DSaver.log("removing old thread");
                start_time.removeElementAt(i);
                RemoteDownloadThread rdt = (RemoteDownloadThread)threads.remove(i);
                rdt.cancel(); // it may have died quietly
                // the next entry has moved into this slot, so check it again
                i--;
            }
        }
        }
    }

}
