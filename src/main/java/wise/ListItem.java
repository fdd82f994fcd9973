package wise;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * One result row. state picks the icon and the text colour, and the page is fetched through the
 * controller.
 */
public class ListItem implements DownloadListener {
	
	String url = null;
	Integer url_id = null;
	NusearchApplet applet = null;
 	// the state the item is in: 0 waiting, 1 downloading, 2 downloaded, 3 failed
	int state = 0;
	 // height of a list item
	public static final int item_height = 80;
	public static final int item_width = 250;
	 // the width of the little icon at the left corner of the list item
	public static final int icon_width = 15;
	 // max number of lines to use to display a list item
	public static final int max_lines = 4;
	 // add_chars to prevent url letters from running off the item
	int add_chars = 3;
	 // true if the item is highlighted. only one can be remembered / highlighted at a time
	boolean highlighted = false;
	 // the canvas which this item is drawing onto
	ListCanvas parent = null;
	 // the page to which the item applies
	public PageObject page = null;
	 // DownloadThread comes from here
	DownloadController controller = null;
	 // true if the item has been bookmarked
	public boolean bookmarked = false;
	String snippet = null;
	 // true if this item is currently being previewed
	public boolean previewing = false;
	
	/**
	 * No page or url yet. getURL() looks the url up on first use.
	 */
	public ListItem(Integer url_id, NusearchApplet applet, DownloadController controller, ListCanvas parent, boolean bookmarked) {
		this.url_id = url_id;
		this.bookmarked = bookmarked;
		this.applet = applet;
		this.parent = parent;
		this.controller = controller;
	}
	
	/**
	 * The server's checksum is stored as old_checksum on a new page carrying the given title.
	 */
	public ListItem(int url_id, int checksum, String url, String title, NusearchApplet applet, DownloadController controller, ListCanvas parent, boolean bookmarked) {
		this.url = url;
		this.bookmarked = bookmarked;
		this.applet = applet;
		this.parent = parent;
		this.controller = controller;
		this.page = new PageObject(url, "", title);
		this.page.url_id = url_id;
		this.page.old_checksum = checksum;
	}
	
	public void setState(int new_state) {
		state = new_state;
	}
	
	public void paint(Graphics g, int y_offset, int width, int height, int index) {
            // Pairs with the -100 in ListCanvas.paint.
            y_offset += 40;

            String short_url = getURL();		
            // shorten the string to fit the width
            int max_chars = (int)(width / 8.2);
            short_url = (index + 1) +" " + short_url;
            if (short_url.length() > max_chars) short_url = short_url.substring(0, max_chars);
            if (page != null && page.body != null) {
              // Whole kilobytes of body text, so 1500 chars shows "1k".
              short_url = short_url +" " + (page.body.length() / 1024) + "k";
            } else {
             short_url = short_url + " 0k";
            }
            if (highlighted) {
              g.setColor(NusearchApplet.FG_COLOR);
              g.fillRect(0, y_offset, width, item_height);
              g.setColor(Color.black);
            } else {
              g.setColor(NusearchApplet.BG_COLOR);
              g.fillRect(0, y_offset, width, item_height);
              g.setColor(Color.black);
            }
            // state indexes STATE_ICON directly, so it must stay within that array.
            g.drawImage(applet.STATE_ICON[state], 0, y_offset, applet.list);
            Font font = new Font("Courier",Font.PLAIN,12);
            g.setFont(font);
            if (state == 2)
              g.setColor(Color.black);
            else 
              g.setColor(Color.gray);
            g.drawString(short_url,icon_width - 3, y_offset + 10);
            
            int line = 0;
            if (state == 2 || (page != null && page.title.length() > 0)) {
              g.setColor(Color.blue);
              int x1 = 0;
              int x2 = 1;
              FontMetrics metrics = g.getFontMetrics();
              String title = (page == null) ? "" : page.title;
              
              if (page == null || page.not_found || page.timed_out) {
                 title = "PAGE NOT FOUND";
              }
              
              // wrap the title onto lines no wider than the item
              while (x2 < title.length()+1 && line < ListItem.max_lines) {
                boolean found = false;
                String substring = "";
                int advanced_width = 0;
                while (!found && x2 < title.length()+1) {
                  substring = title.substring(x1, x2);
                  advanced_width = metrics.stringWidth(substring);
                  if (advanced_width > item_width) {
                    x2--;
                    substring = title.substring(x1, x2);
                    found = true;
                  }
                  else {
                    x2++; 
                  }
                }
                g.drawString(substring, 0, y_offset + 10 + icon_width+15 * line);
                x1 = x2;
                x2++;
                line++;
              }
            }

            int bookmark_offset = width - 12;
            if (bookmarked) {
              g.drawImage(applet.BOOKMARKED, bookmark_offset, y_offset, applet.list);
            } else {
              g.drawImage(applet.NOT_BOOKMARKED, bookmark_offset, y_offset, applet.list);
            }
	}
	
	public void highlight() {
		highlighted = true;
	}
	
	public void unhighlight() {
		highlighted = false;
	}
	
	public void pageReady(PageObject the_page) {
            // An empty body counts as a failure, the same as a time-out or not-found.
            if (the_page.timed_out || the_page.not_found || the_page.body.length() == 0) {
              state = 3;
              parent.repaint();
            }
            else {
              state = 2;
              page = the_page;
              parent.displayFirstResult(this);
              parent.repaint();
              if (previewing) parent.refreshPreview();
            }
	}
	
	/**
	 * Only a waiting item is requested, so calling this on every pass asks for its page once.
	 */
	public void activateDownload(boolean priority) {
		if (state == 0) {
			state = 1;
			controller.requestPage(page, this, priority);
		}
	}
	
	public void toggleBookmark() {
		bookmarked = !bookmarked;
		parent.repaint();
	}
	
	/**
	 * Looked up once, then cached in url.
	 */
	public String getURL() {
		if (url == null) {
			url = applet.getURL(url_id);
		}
		return url;
	}
	
}
