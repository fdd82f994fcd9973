package wise.server;

import java.util.Hashtable;
import java.util.Vector;

import wise.DownloadListener;
import wise.PageObject;

/**
 * This class controls downloading of pages from the web
 *
 */

public class DownloadController {

    public static int MAX_THREADS = 12;
    public static int MAX_WAITING = 5;
    public static int MAX_CACHE_SIZE = 100;

    /**
     * download_threads holds the url strings now downloading, not thread objects; its size is what
     * MAX_THREADS limits.
     */
    Vector download_threads = new Vector();
    Vector threads = new Vector();
    Hashtable listeners = new Hashtable();
    Hashtable page_cache = new Hashtable();
    Vector urls_waiting = new Vector();

    /**
     * Hands a cached page to the listener straight away, otherwise registers
     * the listener and starts or queues a download.
     * @param url
     * @param dl
     * @param spider
     */
    public synchronized void requestPage(String url, DownloadListener dl, boolean spider) {
        PageObject p = (PageObject)page_cache.get(url);
        if (p != null) {
            dl.pageReady(p);
        }
        else {
            // One listener per url: a second request for a url not yet ready replaces the earlier
            // listener.
            listeners.put(url, dl);
            // A url already downloading is not started twice; its listener is told when that
            // download ends.
            if (!download_threads.contains(url)) {
                queueDownload(url, spider);
            }
        }
    }

    /**
     * Notifies the listener waiting for this page, caches it and starts the next waiting download.
     * @param p
     * @return the listener that was notified, or null
     */
    public DownloadListener pageReady(PageObject p) {
        DownloadListener out = null;
        // Removing the entry means a listener is told about a page at most once.
        out = (DownloadListener)listeners.remove(p.url);
        if (out != null) {
            out.pageReady(p);
        }
        putInCache(p);
        // Waiting urls start first in, first out, one for each page that finishes. The slot is
        // freed under the lock that queueDownload holds, so a url it queues is never missed.
        synchronized (this) {
            download_threads.removeElement(p.url);
            if (urls_waiting.size() > 0) {
                String url = (String)urls_waiting.elementAt(0);
                urls_waiting.removeElementAt(0);
                download_threads.addElement(url);
                SpiderDownloadThread sdt = new SpiderDownloadThread(url, this);
                threads.addElement(sdt);
            }
        }
        return out;
    }

    /**
     * Starts a download thread for the url, or queues the url if too many are running.
     * @param url
     * @param spider
     */
    protected synchronized void queueDownload(String url, boolean spider) {
        if (download_threads.size() < MAX_THREADS) {
            download_threads.addElement(url);
            SpiderDownloadThread sdt = new SpiderDownloadThread(url, this);
            threads.addElement(sdt);
        }
        else {
            urls_waiting.addElement(url);
        }
    }

    /**
     * Get a page from the cache, null if it's not there
     * @param url
     * @return
     */
    public PageObject getPage(String url) {
        return (PageObject)page_cache.get(url);
    }

    /**
     * Counts only queued urls, not running downloads: busy once MAX_WAITING or more are waiting.
     */
    public synchronized boolean busy() {
        return (urls_waiting.size() >= MAX_WAITING);
    }

    /**
     * put a page into the cache
     * @param p
     */
    protected void putInCache(PageObject p) {
        // A MAX_CACHE_SIZE of zero or less turns caching off.
        if (MAX_CACHE_SIZE > 0) {
            if (page_cache.size() >= MAX_CACHE_SIZE) {
                // Evicts whichever key the Hashtable enumerates first, which need not be the
                // oldest page.
                page_cache.remove(page_cache.keys().nextElement());
            }
            page_cache.put(p.url, p);
        }
    }

    /**
     * Cancels every tracked thread and forgets queued and running urls; listeners and cached pages
     * are kept.
     */
    public void expungeQueue() {
        urls_waiting.removeAllElements();
        for (int i = 0; i < threads.size(); i++) {
            SpiderDownloadThread t = (SpiderDownloadThread)threads.elementAt(i);
            t.cancel();
        }
        download_threads.removeAllElements();
        threads.removeAllElements();
    }
}
