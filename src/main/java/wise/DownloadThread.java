package wise;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Download thread for the DownloadController class. Downloads a single page.
 * 
 *  
 */
public class DownloadThread implements Runnable {

	String url;

	/**
	 * The controller using the thread. It is notified when:
	 * 
	 * 1. the page title is available 2. a preview is available 3. the page
	 * download is complete.
	 */
	DownloadController controller;

	static final int BUFFER_SIZE = 500;

	// maximum number of characters downloaded
	static final int max_page_size = 50000;

	// number of characters downloaded before a preview is passed on
	static final int preview_size = 5000;

	char[] buffer;

	// if no data has arrived after this time (ms), the download is too long
	static final int CONNECT_TIMEOUT = 2500;

	// if page downloading for longer than this (ms), the download is too long
	// note this is measured from when the thread was created
	static final int DOWNLOAD_TIMEOUT = 5000;

	/**
	 * Checked by the read loop. When it is true, the final indexing and notification are skipped.
	 */
	volatile boolean cancel = false;

	PageObject page = null; // pass page to be downloaded here: allows title
							// download

	// mode: this is an int describing what is downloaded or downloading

	// mode = 0 means downloading page till finds a title (in <head>)
	// mode = 1 means found title, but not preview yet
	// mode = 2 means found preview, but not complete page
	int mode = 0;

	public boolean off_page = true;

	/**
	 * Set in the constructor and used by tooLong(). run() keeps its own local start time for its
	 * log timings.
	 */
	long start_time;

	/**
	 * Characters read so far. tooLong() treats zero as meaning no data has arrived.
	 */
	int length = 0;

	public Thread t = null;

	/**
	 * The constructor takes the page to download and the controller to
	 * notify. Downloading starts immediately.
	 * 
	 */
	public DownloadThread(PageObject the_page, DownloadController the_controller) {
		// All fields are assigned before t.start(), so run() sees them set.
		start_time = System.currentTimeMillis();
		url = the_page.url;
		page = the_page;
		controller = the_controller;
		buffer = new char[BUFFER_SIZE];
		t = new Thread(this);
		t.start(); // ***** STARTS DOWNLOADING
	}

	// downloads the page, notifying as title, preview and more content arrive
	public void run() {

		DownloadListener dlistener = null;

		// Doubles after each mode 2 update: 5000, 10000, 20000, 40000. The size limit ends the
		// loop before 80000.
		int refresh_size = preview_size;

		try {

			System.out.println("starting to download " + url);

			long start_time = System.currentTimeMillis();

			StringBuffer body = new StringBuffer();

			boolean timed_out = false;
			boolean not_found = false;

			InputStream in = null;
			BufferedReader br = null;

			URLConnection connection = null;

			try {

				connection = new URL(this.url).openConnection();
				connection.connect();

				System.out.println("about to get content");

				Object content = connection.getContent();

				System.out.println("content = " + content);

				in = connection.getInputStream();
				br = new BufferedReader(new InputStreamReader(in));

			} catch (UnknownHostException ex) {
				not_found = true;
			} catch (MalformedURLException ex) {
				not_found = true;
			} catch (FileNotFoundException ex) {
				not_found = true;
			} catch (IOException ex) {
				// Other IOExceptions while connecting count as a timeout. In the read loop only
				// SocketTimeoutException sets timed_out, and other IOExceptions set not_found.
				timed_out = true;
			}

			boolean finished = false;

			// have opened a connection, now download the data

			if (!not_found && !timed_out) {

				try {

					// Size is checked before each read, so body can exceed max_page_size by up to
					// BUFFER_SIZE - 1, giving at most 50499 chars.
					while (!finished && !timed_out && (length < max_page_size) && !cancel) {

						int read = br.read(buffer);

						if (read > 0) {
							body.append(buffer, 0, read);
							length = length + read;
						} else {
							// end of stream, finished
							finished = true;
						}

						if (mode == 0) {

							// The whole body is searched on each read, because the title may be
							// split across reads.
							String downloaded_content = body.toString();

							// have to reset, and check for title EVERY time
							String title = PageObject.getTitle(downloaded_content);

							if (title.length() > 0) {

								// have found title
								long time_now = System.currentTimeMillis();
								System.out.println("found title = " + (time_now - start_time));

								// set up page object
								page.setBody(downloaded_content);

								page.title = title;

								mode = 1;

								// This first controller call frees the controller's download slot.
								// It also returns the listener used for later updates.
								dlistener = controller.pageReady(page);

							}

						} // if

						// A page whose title is never found stays in mode 0, so it never gets a
						// preview or the updates.
						if (mode == 1 && (body.length() >= preview_size)) {

							// have found title, now found preview
							long time_now = System.currentTimeMillis();
							System.out.println("found preview = " + (time_now - start_time));

							mode = 2;

							// safe_content and tags are reset whenever body is replaced.
							page.safe_content = null;
							page.tags = null;

							page.body = body.toString();

							if (dlistener == null) {
								// first time update given
								dlistener = controller.pageReady(page);
							} else {
								dlistener.pageReady(page);
							}

						}

						// refresh_size still equals preview_size at this point, so this block also
						// fires in the iteration that reached the preview.
						if (mode == 2 && (body.length() >= refresh_size)) {

							page.safe_content = null;
							page.tags = null;

							page.body = body.toString();

							if (dlistener == null) {
								// first time update given
								dlistener = controller.pageReady(page);
							} else {
								dlistener.pageReady(page);
							}

							refresh_size = refresh_size * 2;
						} // if

					} // while

				} catch (SocketTimeoutException ex) {
					timed_out = true;
				} catch (IOException ex) {
					not_found = true;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				} // try

			} // if

			// finished downloading (normally, gone over size, cancelled,
			// timed-out)

			// check if downloading thread has already been stopped
			if (!cancel) {

				long end_time = System.currentTimeMillis();
				System.out.println("finished downloading " + this.url);

				System.out.println("time taken = " + (end_time - start_time));

				System.out.println("timed_out = " + timed_out);
				System.out.println("not_found = " + not_found);

				if (page == null) {
					page = new PageObject(url, body.toString());
				} else {

					page.safe_content = null;
					page.tags = null;

					page.body = body.toString();

				} // if

				// check error flags
				if (not_found) {
					page.not_found = true;
					// The same checksum of -10 is set for both failed outcomes.
					page.checksum = -10;
				} else if (timed_out) {
					page.timed_out = true;
					page.checksum = -10;
				} else {
					page.finished_downloading = true;
				} // if

				// index the page
				controller.index(page);

				// The page is indexed before this final notification, so listeners receive it
				// already processed.
				System.out.println("about to call pageReady");

				// notify the listener
				if (dlistener == null) {
					// first time update given
					dlistener = controller.pageReady(page);
				} else {
					dlistener.pageReady(page);
				}

			} // if cancel

		} catch (OutOfMemoryError x) { // note, memory error extends Error

			// attempt a garbage collection and force it
			buffer = null;
			// After this error no pageReady is sent, so the page stays in the controller's list
			// until a timeout check cancels it.
			System.out.println("caught memory error in DownloadThread.run()");
			Runtime runtime = Runtime.getRuntime();

			long free_mem = runtime.freeMemory();
			long max_mem = runtime.maxMemory();
			long total_mem = runtime.totalMemory();

			System.out.println("free memory = " + free_mem);
			System.out.println("max memory = " + max_mem);
			System.out.println("total memory = " + total_mem);

			runtime.gc();

			free_mem = runtime.freeMemory();
			max_mem = runtime.maxMemory();
			total_mem = runtime.totalMemory();

			System.out.println("after garbage collection:");
			System.out.println("free memory = " + free_mem);
			System.out.println("max memory = " + max_mem);
			System.out.println("total memory = " + total_mem);

		} // try

	} // public void run

	public boolean tooLong() {
		long time = System.currentTimeMillis();
		System.out.println("time = " + (time - start_time));

		// For example, no data after 2600 ms is too long, and so is a download still receiving
		// data at 5001 ms.
		if ((length == 0) && (time - start_time) > CONNECT_TIMEOUT) {
			return true;
		}

		if ((time - start_time) > DOWNLOAD_TIMEOUT) {
			return true;
		} else {
			return false;
		}

	} // public

	public void cancel() {

		if (page == null) {
			page = new PageObject(url, "");
		}

		// mark as timed out and cancelled, notify the controller, then stop the thread
		cancel = true;
		page.timed_out = true;
		// The controller is notified before the thread is stopped, so the page always leaves
		// download_threads.
		controller.pageReady(page);

		t.stop();
	}

} // class
