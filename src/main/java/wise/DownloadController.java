package wise;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Queues HTTP downloads. Allows page indexing.
 * 
 */

public class DownloadController {

	public static int MAX_THREADS = 5;

	public static int MAX_WAITING = 5;

	public static int MAX_CACHE_SIZE = 100;

	public static int MAX_PENDING = 10000;

	/**
	 * Pages currently downloading, held to at most MAX_THREADS by queueDownload. Entries leave
	 * this list only through pageReady.
	 */
	Vector download_threads = new Vector();

	/**
	 * Threads started by queueDownload and pageReady, kept so that expungeQueue can stop them.
	 */
	Vector threads = new Vector();

	/**
	 * One listener per URL. A later request for the same URL replaces the earlier listener.
	 */
	Hashtable listeners = new Hashtable();

	Hashtable page_cache = new Hashtable();

	Vector pages_waiting = new Vector();

	/**
	 * Attempt to download page, first from cache then from server
	 * 
	 * @param page
	 *            PageObject only containing a URL (with nothing else set)
	 * @param the_listener
	 *            DownLoadListener that will be notified when page is available
	 *            (or download attempt fails)
	 * @param priority
	 *            if true and the thread limit is reached, the page goes to the
	 *            head of the waiting list
	 */
	public synchronized void requestPage(PageObject page, DownloadListener the_listener, boolean priority) {

		// check the cache first
		PageObject the_page = (PageObject) page_cache.get(page.url);

		// A cached page is delivered at once, on the caller's thread, while the controller lock is
		// held.
		if (the_page != null) {
			// call the listener with the cached version
			the_listener.pageReady(the_page);

		} else {

			listeners.put(page.url, the_listener);

			// make sure not already downloading it
			if (download_threads.contains(page)) {

			} else {
				queueDownload(page, priority);
			}

		} // if

	} // public

	/**
	 * Index the page by passing it to the PageProcessor.
	 * 
	 */
	public void index(PageObject page) {

		// first, make sure NUSEARCH_URL set, without the host's trailing '/' (packageResults adds
		// "/nujava/nusearch")
		PageProcessor.NUSEARCH_URL = NusearchApplet.NUSEARCH_HOST.substring(0, NusearchApplet.NUSEARCH_HOST.length() - 1);

		// now pass the page object to the page processor
		PageProcessor.process(page);

	} // public void index

	/**
	 * Called by download threads when pages are available (complete or
	 * partially downloaded, ie contents of <head> section)
	 * 
	 */
	public DownloadListener pageReady(PageObject page) {

		// we have to assume page is not being downloaded twice, so...
		DownloadListener the_listener = (DownloadListener) listeners
				.remove(page.url); // remove irrespective if value

		if (the_listener != null) {
			// notify the listener
			the_listener.pageReady(page);
		}

		// removes page from the download threads list, not while checkForTimeOuts walks it; only
		// its first report frees a slot
		boolean freed;
		synchronized (this) {
			freed = download_threads.removeElement(page);
		}

		// The same page object is put again on every call, so the cache holds the latest stage
		// reached.
		putInCache(page);

		// check waiting list
		synchronized (pages_waiting) {

			// The first pageReady call for a page frees its slot, even if only the title has
			// arrived. The next waiting page then starts while the first keeps downloading; later
			// reports of the same page start nothing.
			if (freed && pages_waiting.size() > 0) {
				PageObject new_page = (PageObject) pages_waiting.elementAt(0);
				pages_waiting.removeElementAt(0);

				download_threads.addElement(new_page);

				DownloadThread dlt = new DownloadThread(new_page, this);
				new_page.download_thread = dlt;

				threads.addElement(dlt);

			}
		} // synchronized

		// The listener is removed on the first call and returned, so the download thread can call
		// it directly for later updates. Later calls for the same URL return null.
		return the_listener;

	} // public

	// cancels downloads that have been running too long
	public synchronized void checkForTimeOuts() {

		for (int i = 0; i < download_threads.size(); i++) {

			PageObject page = (PageObject) download_threads.elementAt(i);

			DownloadThread dt = page.download_thread;
			if (dt != null && dt.tooLong()) {

				System.out.println("*** cancelling timed-out download");

				dt.cancel(); // removes itself from download_threads list
				// cancel() goes through pageReady, which removes the entry at i, so the loop steps
				// back.
				i--; // step back so the next entry is not skipped
			}
		}
	}

	/**
	 * Called by requestPage
	 * 
	 */
	protected synchronized void queueDownload(PageObject page, boolean priority) {

		// cancel any timed-out downloads first
		checkForTimeOuts();

		// Only download_threads counts toward the limit. Over the limit, pages wait instead.
		if (download_threads.size() < MAX_THREADS) {

			download_threads.addElement(page);

			DownloadThread dlt = new DownloadThread(page, this);
			page.download_thread = dlt;

			threads.addElement(dlt);

		} else {

			if (priority) {
				// add at head of waiting list

				pages_waiting.insertElementAt(page, 0);

			} else {
				// add at end of waiting queue
				pages_waiting.addElement(page);
			}
		}

	} // protected void queueDownload

	public PageObject getPage(String url) {
		return (PageObject) page_cache.get(url);
	}

	/**
	 * tells callers if the queue of waiting downloads has reached MAX_WAITING
	 * 
	 */
	public synchronized boolean busy() {

		// This only reports the state. queueDownload still accepts pages past MAX_WAITING.
		if (pages_waiting.size() >= MAX_WAITING) {
			return true;
		} else {
			return false;
		}

	} // public

	protected void putInCache(PageObject page) {

		// a cache size of zero disables caching
		if (MAX_CACHE_SIZE > 0) {
			if (page_cache.size() >= MAX_CACHE_SIZE) {
				// cache full: drop an arbitrary entry
				Object key = page_cache.keys().nextElement();
				page_cache.remove(key);
			} // if

			page_cache.put(page.url, page);

		} // if

	} // protected

	/**
	 * Prevent any more downloads taking place. Clears waiting pages from the
	 * queue and stops the started download threads
	 * 
	 */
	public void expungeQueue() {

		// Waiting pages are dropped without their listeners being notified.
		pages_waiting.removeAllElements();

		for (int i = 0; i < threads.size(); i++) {
			DownloadThread dt = (DownloadThread) threads.elementAt(i);
			dt.t.stop();
		}

		download_threads.removeAllElements();
		threads.removeAllElements();

	} // public

} // class
