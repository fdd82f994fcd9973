package wise;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Result list drawn from the static items vector. A background thread started in the constructor
 * wakes every scroll_period ms to run queued searches, read server lines and start page downloads.
 */
public class ListCanvas extends Canvas implements Runnable {

	// static fields
	public static Vector items = new Vector();
	/**
	 * Both hold absolute indices into items. -1 means none.
	 */
	static int highlight_item = -1;
	static int preview_item = -1;
	
	// instance fields
	NusearchApplet applet = null;
	Image offscreen;
	
	 // a hashtable containing a series of growable arrays
	static Hashtable indices = new Hashtable();
	 // the current search terms
	public static Vector terms = new Vector();
	 // hashtable of urls which match at least one query term
	static Hashtable potential_matches = new Hashtable();
	 // tells the user what's happening with his current search request
	static int status = 0;
	 // number of threads waiting for stuff from the database
	static int active_threads = 0;
	 // used to loop through all the keys in index
	static int index_int = 0;
	 // the cached indices for the current query terms
	static Vector current_indices = new Vector();
	 // list of query terms corresponding to each item in above
	static Vector current_terms = new Vector();
	
	 // num items on a page
	public static int items_per_page = 5;
	 // which page we are on
	public static int page = 0;
	 // which item to start display at
	public static int item_offset = 0;
	 // the number of pixels that the display is shifted over
	static int scroll_offset = 0;
	 // amount of pixels scrolled with each redraw
	static int scroll_increment = 4;
	 // whether or not we are currently scrolling
	static boolean scrolling = false;
	 // which direction we're scrolling
	static boolean scrolling_up = false;
	 // how long the background thread waits between passes (ms)
	static int scroll_period = 20;
	
	// tells the background thread there's been a new search request
	static boolean request_search = false;
	/**
	 * Written by requestSearch on the caller's thread and read by processSearch on the background
	 * thread.
	 */
	static String search_terms = "";
	
	// index within items[] of the next item to request in the background,
	// used for downloading pages in the correct order
	public static int download_index = 0;
	
	// true if the user is running the Microsoft JVM
	public static boolean microsoft_jvm = true;
	
	 // the rest of these are for contacting the db
	protected BufferedReader reader = null;
	protected long t1, t2;
	protected boolean finished = true;
	
	public ListCanvas(NusearchApplet applet) {
		this.applet = applet;
		
		// setup a global flag which is true only if this guy is using the microsoft jvm
		String vendor = System.getProperty("java.vendor");
		System.out.println("vendor = " + vendor);
		// Only this exact vendor string clears the flag. Any other vendor keeps the
		// Microsoft-specific offsets.
		if (vendor.equals("Sun Microsystems Inc.")) microsoft_jvm = false;
		
		// needed to update the preview list in case the user selects preview first
		// and the stuff starts getting downloaded after
		if (preview_item > -1) {
			int the_item = preview_item;
			preview_item = -1;
			preview(the_item);
		}
		
		// starts the background thread
		(new Thread(this)).start();
	}
	
	public void paint(Graphics g) {
		int width = getSize().width;
		int height = getSize().height;
		
		// Recomputed on every paint, so next(), prev(), highlight() and the background thread use
		// whatever height was last painted. A 400px canvas gives 400 / 80 = 5.
		items_per_page =  height / (ListItem.item_height);
		
		// Remove the first screen offset if the user is running the microsoft JVM.
		// Its viewport seems to be reported about 15px larger than it really is,
		// so a chunk along the right and bottom is cut off.
		int jvm_offset = 0;	
		// The 15px shift applies to the drawn rows and the status text. finger() has its own
		// per-JVM adjustment.
		if(microsoft_jvm)
			jvm_offset -= 15;
		
		// paint onto an offscreen image first
		if (offscreen == null) {
			// this needs to use 'offscreen' b/c if we use 'this' as the image.
			// the applet background will go white whenever the applet is resized
			offscreen = createImage(getSize().width, getSize().height);
		}
		Graphics og = offscreen.getGraphics();
		
		// erase the canvas
		og.setColor(NusearchApplet.BG_COLOR);
		og.fillRect(0, 0, width, height);
		og.setColor(Color.black);
		
		// redraw everything that's onscreen
		// correct the page if it's greater than the total number of results
		while (((ListCanvas.page * items_per_page)) > items.size()) {
			ListCanvas.page--;
		}

		// item_offset from skipUp/skipDown shifts the window on top of the page number.
		int start_item = ListCanvas.page * items_per_page + item_offset;
		int finish_item = Math.min(start_item + items_per_page, items.size());
		
		// determine which items are onpage so that the threads which
		// receiving their content dont go prematurely berserk
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);
			DownloadThread t = item.page.download_thread;
			if (t != null) t.off_page = true;
		}
		
		for (int i = start_item; i < finish_item; i++) {		
			ListItem item = (ListItem) items.elementAt(i);	
			DownloadThread t = item.page.download_thread;
			if (t != null) t.off_page = false;

			// Row i sits (1 + i - start_item) item heights down, less 100 and the scroll offset.
			// ListItem.paint adds 40 back, so with 80px items the first row on a page lands at 80
			// - 100 + 40 = 20 and the second at 100.
			int y_offset = ListItem.item_height * (1 + i - start_item) - 100 - scroll_offset;
			
			item.paint(og, y_offset+jvm_offset, width, items.size(), i);
		}
		  
		// reset the clip to the whole canvas
		og.setClip(0, 0, width, height);
		
		String page_text = "";
		if (status == 0) page_text = "please enter a search term";
		else if (status != 1 && items.size() <= 0) page_text = "                  no results";
		
		og.setColor(Color.red);
		og.drawString(page_text, 40, 40+jvm_offset);		
		g.drawImage(offscreen, 0, 0, null);
		
		og.dispose();
		
		// enable/disable next/prev buttons
		if (start_item > 0) {
			applet.enablePrev(true);
		}
		else {
			applet.enablePrev(false);
		}
		if (finish_item < items.size()) {
			applet.enableNext(true);
		}
		else {
			applet.enableNext(false);
		}
	}
	
	public void addItem(ListItem item) {
		items.addElement(item);
	}
	
	/**
	 * Download threads are stopped before the items go, so their late results don't land in a new
	 * list. The per-term indices cache is kept across searches.
	 */
	public void clear() {			
		// stop all threads which are currently running
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);			
			DownloadThread t = item.page.download_thread;
			
			// stop threads which are downloading so they don't get
			// all crazy when their data starts getting served
			if (t != null) t.t.stop();
		}

		items.removeAllElements();
		potential_matches.clear(); // allow more searching
		current_indices.removeAllElements();
		current_terms.removeAllElements();
		
		page = 0;
	}
	
	/**
	 * Takes a row on the current page and converts it to an absolute index. Out-of-range values
	 * are stored, but nothing gets highlighted. Repaints only on change.
	 */
	public void highlight(int item) {
		item += ListCanvas.page * items_per_page;
		if (ListCanvas.highlight_item != item) {
			if (ListCanvas.highlight_item > -1 && ListCanvas.highlight_item < items.size()) {		
				((ListItem)items.elementAt(ListCanvas.highlight_item)).unhighlight();
			}
			ListCanvas.highlight_item = item;
			if (ListCanvas.highlight_item > -1 && ListCanvas.highlight_item < items.size()) {			
				((ListItem)items.elementAt(ListCanvas.highlight_item)).highlight();
			}
			repaint();
		}
	}
	
	public ListItem item(int i) {
		if (i < items.size() && i > -1) return (ListItem) items.elementAt(i);
		return null;
	}
	
	/**
	 *  drops the offscreen image so it gets recreated at the new size.
	 */
	public void invalidate() {
		super.invalidate();
		offscreen = null;
	}
	
	/**
	 *  paints without clearing the background first, to avoid flicker
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}
	
	public void setBounds(Rectangle d) {
		super.setBounds(d);
	}
	
	public void setSize(Dimension d) {
		super.setSize(d);
	}

	public void next() {
		// Advances only if the next page would start inside the list.
		if (((page + 1) * items_per_page) < items.size()) {
			page++;
			repaint();
		}
	}
	
	public void prev() {
		if (page > 0) {
			page--;
			repaint();
		}
	}
	
	/**
	 *  called for each url id found for a search term
	 */
	public synchronized void addReference(Integer url_id, String term, boolean cached) {
		if (!cached) {
			 // cache the url ids found for this term
			Vector v = (Vector) indices.get(term);
			if (v == null) {
				v = new Vector();
				indices.put(term, v);
			}
			v.addElement(url_id);
		}
		
		// count how many of the query terms this url matches
		IntObject i = (IntObject) potential_matches.get(url_id);
		if (i == null) {
			i = new IntObject();
			potential_matches.put(url_id, i);
		}
		i.i++;
		
		// the url matches every term of the search query
		if (i.i == terms.size()) {
			boolean bookmarked = false;
			ListItem item = new ListItem(url_id, applet, applet.download_controller, this, bookmarked);
			addItem(item);
			
			// update screen if it's a good time to
			int start_item = ListCanvas.page * items_per_page;
			int finish_item = Math.min(start_item + items_per_page, items.size());
			int this_item = items.size()-1;
			// Repaints only when the new item falls inside the current page's range.
			if (this_item >= start_item && this_item <= finish_item) {
				repaint();
			}
		}
		
		 // grab the next integer from the cached indexes so they can be registered as well
		if (!cached && current_indices.size() > 0) {
			for (int j = 0; j < current_indices.size(); j++) {
				Vector index = (Vector) current_indices.elementAt(j);
				String cached_term = (String) current_terms.elementAt(j);
				if (index_int < index.size()) {
					addReference((Integer) index.elementAt(index_int), cached_term, true);
				}
			}
			index_int++;		
		}
	}
	
	/**
	 * users can manually enter terms
	 */
	public void startSearch(Vector search_terms) {
		clear();
		preview_item = -1;
		highlight_item = -1;
		page = 0;
		item_offset = 0;
		// Keeps the caller's vector itself, not a copy.
		ListCanvas.terms = search_terms;
		status = 1;
		repaint();
		
		active_threads = 0;
		
		index_int = 0;
		for (int i = 0; i < search_terms.size(); i++) {
			String term = (String) search_terms.elementAt(i);
			Vector index = (Vector) indices.get(term);
			if (index == null) {
				active_threads++;
				new IndexStream(this, term);
			}
			else {
				current_indices.addElement(index);
				current_terms.addElement(term);
			}
		}
		System.out.println("active_threads = " + active_threads);
		System.out.println("terms.size() = " + terms.size());
		System.out.println("potential_matches.size() = " + potential_matches.size());
		// if there are no active threads then process all the saved indices in parallel.
		// if there are active threads then process each index as each thread reports
		if (active_threads == 0) {
				int max_length = 0;
				for (int i = 0; i < current_indices.size(); i++) {
					Vector index = (Vector) current_indices.elementAt(i);
					max_length = Math.max(max_length, index.size());
				}
				for (int i = 0; i < max_length; i++) {
					for (int j = 0; j < current_indices.size(); j++) {				
					Vector index = (Vector) current_indices.elementAt(j);
					if (i < index.size()) {
						Integer url_id = (Integer) index.elementAt(i);
						
						// count how many of the query terms this url matches
						IntObject int_obj = (IntObject) potential_matches.get(url_id);
						if (int_obj == null) {
							int_obj = new IntObject();
							potential_matches.put(url_id, int_obj);
						}
						int_obj.i++;
						
						// the url matches every term of the search query
						if (int_obj.i == terms.size()) {
							boolean bookmarked = false;
							ListItem item = new ListItem(url_id, applet, applet.download_controller, this, bookmarked);
							addItem(item);
							
							// update screen if it's a good time to
							int start_item = ListCanvas.page * items_per_page;
							int finish_item = Math.min(start_item + items_per_page, items.size());
							int this_item = items.size()-1;
							if (this_item >= start_item && this_item <= finish_item) {
								repaint();
							}
						}
					}
				}
			}
			status = 2;
			repaint();
		}
	}
	
	/**
	 * Only queues the request. run() picks it up on its next pass, within about scroll_period ms.
	 */
	public void requestSearch(String terms) {
		search_terms = terms;
		request_search = true;
	}
	
	/**
	 * Runs on the background thread. It resets the list, parses terms for display and opens the
	 * result stream that run() reads one line per pass.
	 */
	protected void processSearch() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ex) {
			}
		}
		reader = null;
		finished = true;
		
		clear();
		preview_item = -1;
		highlight_item = -1;
		page = 0;
		item_offset = 0;
		status = 1;
		download_index = 0;
		repaint();
		clearPreview();
		setMousePointer(true);
		
		// clear the existing search terms
		System.out.println("search_terms = " + search_terms);
		terms.removeAllElements();

		// parse the text of the query
		try {
			// Only word tokens are kept, since numbers leave sval null. Terms are lowercased, and
			// one-letter and repeated terms are dropped. The server request still gets the raw
			// text.
			StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(search_terms.toLowerCase()));
			// an apostrophe or slash separates words rather than starting a quote or comment
			tokenizer.ordinaryChar('\'');
			tokenizer.ordinaryChar('/');
			while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				String term = tokenizer.sval;
				if (term != null) {
					if (term.length() > 1 && !terms.contains(term)) { // ignore single chars
						terms.addElement(term);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		 // send out command to server
		active_threads = 0;
		index_int = 0;
		String request_url = NusearchApplet.NUSEARCH_HOST + "nujava/nusearch?query_type=5&term=" + URLEncoder.encode(search_terms);
		System.out.println("request_url = " + request_url);

		System.out.println("about to read response from server");
		boolean timed_out = false;
		boolean not_found = false;
		t1 = System.currentTimeMillis();
		t2 = -1;
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(request_url).openStream()), 5);						
		}
		catch (Exception ex) {
			System.out.println("throwing exception here!");
			ex.printStackTrace();
			
			// connect to the LAN instead
			System.out.println("trying LAN ip");
			// setting nusearch.lan_ip
			NusearchApplet.NUSEARCH_HOST = "http://" + System.getProperty("nusearch.lan_ip", "192.168.254.10") + ":9080/";
			request_url = NusearchApplet.NUSEARCH_HOST + "nujava/nusearch?query_type=5&term=" + URLEncoder.encode(search_terms);
			try {
				reader = new BufferedReader(new InputStreamReader(new URL(request_url).openStream()), 5);						
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
				// no server answered: the search ends with no results
				status = 2;
				setMousePointer(false);
				repaint();
			}
		}
		
		// Both flags stay false in this method, so finished is always cleared here.
		if (!not_found && !timed_out) {
			finished = false;
		}
	}
	
	/**
	 * The last index thread to exit marks the search complete.
	 */
	public synchronized void threadExiting() {
		active_threads--;
		if (active_threads == 0) {
			status = 2;
			repaint();
		}
	}
	
	public void refreshPreview() {
		refreshPreview(false);
	}
	
	/**
	 * With clear set, an empty body goes out first along with the new top pane, then the page
	 * content.
	 */
	public void refreshPreview(boolean clear) {
		ListItem item = item(preview_item);
		if (item != null) {
			item.previewing = true;
			PageObject page = item.page;
                        // URLEncoder turns the newline into "%0A". escapeHtml leaves that
                        // untouched inside the mailto body.
                        String n = URLEncoder.encode("\n");
			if (page != null) {
                                String email_body = "Hi,"+n+n;
                                email_body += "here's a page I thought you might like to see: "+item.url+"."+n+n;
                                email_body += "I found it on http://www.listfinder.example"+n+n;
                                email_body += "Bye.";
                                
				String top_pane = "<form name='nusearch_form' onsubmit='javascript:nusearch.performSearch(document.nusearch_form.nusearch_terms.value);return false;'><table><tr><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<IMG name='nusearch_logo' src='images/nulogo.gif'>";
				top_pane = top_pane + "</td><td><input type='text' name='nusearch_terms' size='32' value='"+escapeHtml(search_terms)+"'><input type='button' value='go!' onclick='nusearch.performSearch(document.nusearch_form.nusearch_terms.value)'>&nbsp;&nbsp;&nbsp;";
				top_pane = top_pane + "<a href='"+escapeHtml(item.url)+"'><font size='-1'>this page</font></a>";
                                top_pane += "&nbsp&nbsp&nbsp <a href=\"mailto:enter email address?subject="+escapeHtml(page.title)+"&body="+escapeHtml(email_body)+"\">"+
                                        "<font size='-1'>send to friend</font></a>&nbsp&nbsp&nbsp<br>find: ";
                                
				for (int i = 0; i < terms.size(); i++) {
					top_pane = top_pane + "<input type=\"button\" onclick=\"findWord(this.value)\" value=\"" + escapeHtml(terms.elementAt(i)) + "\">&nbsp";
				}
				top_pane = top_pane + "</td></tr></table></form>";
				
				if (clear) {
                    Object clearArgs[] = {"",top_pane};
                    applet.browser_window.call("nusearch_preview", clearArgs);
				}

				Object args [] = {page.getSafeContent(), top_pane};
				applet.browser_window.call("nusearch_preview", args);
				
				setMousePointer(false);
			}
			else {
				String top_pane = "";
				Object args [] = {"page not downloaded yet", top_pane};				
				applet.browser_window.call("nusearch_preview", args);
				
				setMousePointer(false);
			}
		}
	}
	
	// escapes text placed inside html attributes
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public void clearPreview() {
		Object args [] = {"",""};
		applet.browser_window.call("nusearch_preview", args);
	}

	/**
	 * Takes a row on the current page. The previously previewed item loses its flag before the new
	 * one is shown.
	 */
	public void preview(int item_index) {
		item_index += ListCanvas.page * items_per_page;
		// only act when the previewed item changes
		if (preview_item != item_index) {
			if (preview_item > -1 && preview_item < items.size()) {
				item(preview_item).previewing = false;
			}
			preview_item = item_index;
			refreshPreview(true);
		}
	}
	
	public void scrollUp() {
		scrolling_up = true;
	}

	public void scrollDown() {
		scrolling_up = false;
	}

	public void stopScrolling() {
		scrolling = false;
	}
	
	/**
	 * Per pass: a queued search, one result line, time-outs, on-page downloads first, then one
	 * read-ahead item. packageResults runs every 500 passes, at least 500 * 20ms = 10s apart.
	 */
	public void run() {
		int i = 0;
		while (true) {
			try {
				Thread.currentThread().sleep(scroll_period);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			
			if (request_search) {
				request_search = false;
				processSearch();
			}
			
	// read the next result line from the server
		if (reader != null && !finished) {
			try {
				// Blocks this loop until a line arrives or the stream ends.
				String line = reader.readLine();
				if (t2 == -1) {
					t2 = System.currentTimeMillis();
					System.out.println("time to get response from server = " + (t2 - t1) + "ms");
				}
				
				if (line != null) {
					try {
						System.out.println("got line " + line);
						String url_id = "";
						String checksum = "";
						String url = "";
						String title = "";
						
						// Line format: url_id, checksum, url, then a title that may contain
						// spaces. A missing field leaves "" and parseInt throws, so the line is
						// skipped.
						int space = line.indexOf(' ');
						if (space > 0 && space + 1 < line.length()) {					
							url_id = line.substring(0, space);
							line = line.substring(space + 1, line.length());
						}

						space = line.indexOf(' ');
						if (space > 0 && space + 1 < line.length()) {					
							checksum = line.substring(0, space);
							line = line.substring(space + 1, line.length());
						}

						int title_space = line.indexOf(' ');
						if (title_space > 0 && title_space + 1 < line.length()) {
							url = line.substring(0, title_space);
							title = line.substring(title_space + 1, line.length());
						}
						else {
							url = line;
						}
						
	System.out.println("title = " + title);
						
						// Lines with a checksum of -10 or below produce no item.
						if (Integer.parseInt(checksum) > -10) {
							ListItem item = new ListItem(Integer.parseInt(url_id), Integer.parseInt(checksum), url, title, applet, applet.download_controller, this, false);
							addItem(item);
							
							// update screen if it's a good time to
							int start_item = ListCanvas.page * items_per_page;
							int finish_item = Math.min(start_item + items_per_page, items.size());
							int this_item = items.size()-1;
							if (this_item >= start_item && this_item <= finish_item) {
								setMousePointer(false);
								repaint();
							}
						}
						
						Thread.currentThread().yield();
					}
					catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
				else {
					finished = true;
					status = 2;
					
					t2 = System.currentTimeMillis();
					System.out.println("time to get all results from server = " + (t2 - t1) + "ms");

					reader.close();
					reader = null;
					t1 = -1;
					t2 = -1;
					repaint();
				}
			}
			catch (Exception ex) {
				// a read error ends the search with the results so far
				finished = true;
				status = 2;
				setMousePointer(false);
				repaint();
			}
		}
		
			// loop counter, used to package results periodically
			i++;
			
			// reactivate the timed out items
			applet.download_controller.checkForTimeOuts();
			
			// activate each item on the page.
			int start_item = ListCanvas.page * items_per_page + item_offset;
			int finish_item = Math.min(start_item + items_per_page, items.size());
			
			for (int j = start_item; j < finish_item; j++) {
				// activate the current page first
				ListItem item = (ListItem) items.elementAt(j);
				item.activateDownload(true);
			}
			
			// then download ahead up to the end of the next page,
			// one item per pass while the download controller isn't busy
			if (!applet.download_controller.busy()) {
				// Read-ahead reaches the end of the next page: page 0 with 5 per page stops at
				// index 10.
				int last_to_download = (ListCanvas.page + 2) * items_per_page + item_offset;
				if (download_index < last_to_download && download_index < items.size()) {
					ListItem item = (ListItem) items.elementAt(download_index);
					item.activateDownload(false);
					download_index++;	
				}
			}
			
			if ((i % 500) == 0) {
				PageProcessor.packageResults();
			}
		}
	}
	
	
	/**
	 * Maps a pixel y to a row. The title adjustment differs per JVM, and only rows inside the page
	 * are acted on.
	 */
	public void finger(int y) {
		// adjust for the title offset
		if (microsoft_jvm) {
			y += ListItem.item_height;
		}
		else {
			y += ListItem.item_height - 20;
		}
		y += scroll_offset;
		int the_list_item = y / ListItem.item_height + item_offset;
		if (the_list_item - item_offset < items_per_page) {
			highlight(the_list_item);
			preview(the_list_item);
		}
	}
	
	/**
	 * Clamps at the top and resets the pixel scroll.
	 */
	public void skipUp() {
		scrolling = false;
		item_offset-=items_per_page;
		if (item_offset < 0) {
			item_offset = 0;
			scroll_offset = 0;
		}
		repaint();
	}
	
	/**
	 * A step past the last item is undone.
	 */
	public void skipDown() {
		scrolling = false;
		item_offset+=items_per_page;
		if (item_offset >= items.size()) {
			item_offset -= items_per_page ;
			scroll_offset = 0;
		}
		repaint();	
	}
	
	/**
	 * Later indices shift down by one, so the read-ahead and preview pointers move with their
	 * items.
	 */
	public void removeItem(ListItem item) {
		int i = items.indexOf(item);
		if (i > -1) {
			items.removeElementAt(i);
			
			 // fix up pointers
			if (ListCanvas.download_index > i) ListCanvas.download_index--;
			if (preview_item > i) preview_item--;
			repaint();
		}
	}
	
	/**
	 * Only the first page to arrive is previewed automatically.
	 */
	public void displayFirstResult(ListItem item) {
		if (preview_item == -1) {
                        // highlight and preview take a row on the current page
                        int i = items.indexOf(item) - ListCanvas.page * items_per_page;
			highlight(i);
                        preview(i);
		}
	}
	
	public int numItems() {
		return items.size();
	}
	
	public void setMousePointer(boolean set) {
        // The browser function receives "true" or "false" as a string.
        Object args [] = {String.valueOf(set)};
        applet.browser_window.call("setMousePointer", args);
	}

}
