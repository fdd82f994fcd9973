/*
 * Browser applet that shows search results in a shared ListCanvas, opens a clicked result's URL in
 * the browser, and drives the host page's own script functions through a JSObject window handle.
 * init builds the stop-word list and the DownloadController, then runs initComponents before
 * guiInit, because guiInit adds the list to the panel that initComponents creates. Mouse adapters
 * send clicks and motion on the list back to listClicked and listFingered, which turn pixel
 * positions into item indexes. getURL resolves numeric ids to URLs over HTTP and keeps them in
 * url_cache.
 */
package wise;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import netscape.javascript.JSObject;

public class NusearchApplet extends Applet {

	/**
	 * Prefix for the lookup request built in getURL; it must end with a slash because the query
	 * path is appended directly.
	 */
	public static String NUSEARCH_HOST = "http://www.demo-host.example:9080/";
	
    Icon search_icon = null;

    long start_time = 0;
    /**
     * Static, so every applet instance loaded by the same class loader shares one list; guiInit
     * creates it only while it is still null.
     */
    public static ListCanvas list = null;
    /**
     * Four images loaded by guiInit; slots 0 and 1 hold the same picture.
     */
    Image STATE_ICON[] = new Image[4];
    Image PINK_STATE_ICON[] = new Image[4];
    Image NOT_BOOKMARKED = null;
    Image BOOKMARKED = null;
    public Image NEXT = null;
    public Image PREV = null;

    int list_item = -1;
    long last_click = 0;
    long double_click = 200;
    /**
     * Static and created only once by init, so a later init reuses the same controller and its
     * queue.
     */
    public static DownloadController download_controller = null;
    Vector search_terms = new Vector();
    /**
     * Maps Integer url ids to URL strings; only successful lookups are stored.
     */
    Hashtable url_cache = new Hashtable();
    Vector common_words = null;
    public JSObject browser_window = null;
    public final static int search_type = 2;
    public static String stuff = "empty";
    public final static Color BG_COLOR = new Color(255,255,255);
    public final static Color FG_COLOR = new Color(221,221,255);
    boolean doit = false;

    /** Initializes the applet NusearchApplet */
    public void init() {
    	// Must run first, since openApplet and resizeApplet below, and every other page call, go
    	// through this handle.
    	browser_window = JSObject.getWindow(this);
        common_words = new Vector();
        common_words.addElement("the");
        common_words.addElement("and");
        common_words.addElement("is");
        common_words.addElement("where");
        common_words.addElement("of");
        common_words.addElement("it");
        common_words.addElement("then");
        common_words.addElement("there");
        common_words.addElement("how");
        common_words.addElement("to");
        common_words.addElement("com");
        common_words.addElement("for");
        common_words.addElement("in");
        common_words.addElement("how");
        common_words.addElement("on");
        common_words.addElement("an");
        common_words.addElement("with");
        common_words.addElement("by");
        
        // The null check keeps an existing controller, and whatever it holds, across repeated init
        // calls.
        if(download_controller == null)
            download_controller = new DownloadController();

        initComponents();
        guiInit();

        // A list reused from an earlier instance can already hold results; the page is then asked
        // to show and size the applet, and the preview is redrawn.
        if(list.numItems() > 0) {
        	openApplet();
        	resizeApplet();
	        list.refreshPreview();
        }
    }

    /** This method is called from within the init() method to
     * initialize the form.
     */
    private void initComponents () {
        panel1 = new Panel();
        setLayout  (new GridBagLayout());
        // Parses the hex text to 0xFFFFFF, which is white, matching BG_COLOR.
        setBackground (new Color (Integer.valueOf("FFFFFF", 16).intValue()));
        panel1.setLayout  (new GridBagLayout());
        panel1.setBackground (new Color (Integer.valueOf("FFFFFF", 16).intValue()));
        panel1.addMouseListener(new Panel1MouseAdapter(this));


        GridBagConstraints gridBagConstraints1;

        gridBagConstraints1 = new GridBagConstraints ();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        // fill BOTH with weightx 1.0 lets the panel take all spare horizontal room in the applet.
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0D;
        add (panel1, gridBagConstraints1);
    }

    private Panel panel1;


    final void panel1MouseClicked (MouseEvent evt) {
    }
    public void log(String msg) {
    	System.out.println(msg);
    }

    /** This method is called from within the init() method to
     * initialize the GUI components.
     */
    public void guiInit() {
          log("guiInit()");
        // The list is created and sized to 250 by 540 only once; later calls just add the existing
        // list to this instance's panel.
        if(list == null) {
            list = new ListCanvas(this);
            list.setSize(250,540);
        }

        panel1.add(list);
        list.addMouseListener(new ListMouseAdapter(this));
        list.addMouseMotionListener(new ListMouseMotionAdapter(this));

        try {
            System.out.println("getting images");
            URL codebase = getCodeBase();
            System.out.println("codebase = "+codebase);
            // getImage returns at once and the picture loads later when drawn, so a wrong path
            // shows up as a blank image rather than an exception here.
            STATE_ICON[0] = getImage(getCodeBase(),"images/question.gif");
            STATE_ICON[1] = getImage(getCodeBase(),"images/question.gif");
            STATE_ICON[2] = getImage(getCodeBase(),"images/tick.gif");
            STATE_ICON[3] = getImage(getCodeBase(),"images/cross.gif");

            PINK_STATE_ICON[0] = getImage(getCodeBase(),"images/question_pink.gif");
            PINK_STATE_ICON[1] = getImage(getCodeBase(),"images/question_pink.gif");
            PINK_STATE_ICON[2] = getImage(getCodeBase(),"images/tick.gif");
            PINK_STATE_ICON[3] = getImage(getCodeBase(),"images/cross.gif");

            NOT_BOOKMARKED = getImage(getCodeBase(),"images/not_bookmarked_trans.GIF");
            BOOKMARKED = getImage(getCodeBase(),"images/bookmarked.gif");

            NEXT = getImage(getCodeBase(),"images/next.gif");
            PREV = getImage(getCodeBase(),"images/prev.gif");

            System.out.println("got images!");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null, after printing the stack trace, when loading or adding fails, so callers must
     * check the result.
     */
    public Icon addImage(Container c, String url, int width, int height) {
        Icon i = null;
        try {
            Image image = getImage(getCodeBase(),url);
            i = new Icon(image);
            i.setSize(width,height);
            c.add(i);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return(i);
    }

    /**
     * Same as the one-image form but builds the Icon from two images; returns null on failure.
     */
    public Icon addImage(Container c, String url1, String url2, int width, int height) {
        Icon i = null;
        try {
            Image image1 = getImage(getCodeBase(),url1);
            Image image2 = getImage(getCodeBase(),url2);
            i = new Icon(image1,image2);
            i.setSize(width,height);
            c.add(i);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return(i);
    }

    private void button1ActionPerformed (java.awt.event.ActionEvent evt) {
    }


    public void listClicked(MouseEvent evt) {
        // The y offset is shifted down before division: by one item height when
        // ListCanvas.microsoft_jvm is set, otherwise by a fixed 60 pixels.
        int y = evt.getY();
        if(ListCanvas.microsoft_jvm)
            y += ListItem.item_height;
        else
            y += 60;
        // Example with an item height of 20 and the 60 pixel shift: a click at y 45 gives 105 / 20
        // = 5, minus 1 for the header row, so row 4 on the page.
        int the_list_item = (y/ListItem.item_height) - 1;  // -1 for header item
        // Converts the on-page row into an absolute index by adding the rows of earlier pages and
        // the list's item offset; with 10 items per page on page 2 and offset 0, row 4 becomes 24.
        the_list_item = the_list_item + ((list.items_per_page) * (list.page)) + list.item_offset;
        try {
            URL url = new URL(list.item(the_list_item).url);

            getAppletContext().showDocument(url);
        }
        catch(Exception ex) {
            System.out.println("caught exception in listClicked");
            ex.printStackTrace();
        }
        // Runs after the catch, so the item is recorded and highlighted even when building or
        // opening its URL failed.
        list_item = the_list_item;
        list.highlight(list_item);
    }



    public void listFingered(MouseEvent evt) {
        // Passes evt.getY() minus 85 straight to ListCanvas.finger, without the division by item
        // height used in listClicked.
        int the_list_item = evt.getY() - 85;
        list.finger(the_list_item);

    }

    /** Perform a new search */
    public boolean performSearch(String terms) {
        // Order matters: the page logo is switched, pending downloads are dropped from the queue,
        // and only then is the new search started. Any exception is printed and the method still
        // returns false.
        try {
            String args[] = {"nulogo_searching.gif"};
            browser_window.call("changeLogo",args);
            download_controller.expungeQueue();
            list.requestSearch(terms);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return(false);
    }

    /**
     * AWT's default update clears the background before painting; calling paint directly skips
     * that clear.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    public String getURL(Integer url_id) {
        // Served from the cache when present; otherwise the first line of the server's reply is
        // taken as the URL.
        String url = (String)url_cache.get(url_id);
        if(url == null) {
            try {
                String retrieve_url = NUSEARCH_HOST+"nujava/nusearch?url_id="+url_id;
                BufferedReader reader = new BufferedReader(new InputStreamReader (new URL(retrieve_url).openStream ()));
                url = reader.readLine();
                reader.close();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            // A failed or empty reply leaves url null and nothing is cached, so the next call for
            // the same id asks the server again.
            if(url != null)
                url_cache.put(url_id,url);
        }
        return(url);
    }


    public void skipUp() {
        list.skipUp();
    }
    public void skipDown() {
        list.skipDown();
    }


    /** Called to start the applet. */
    public void start() {
        System.out.println("start() called!");
    }
    public void stop() {
        System.out.println("stop() called!");
    }
    public void destroy() {
        System.out.println("destroy() called!");
    }

    public void openApplet() {
        // Both calls pass an empty argument array to a script function of the same name on the
        // page.
        String[] args = {};
        browser_window.call("openApplet", args);
    }
    
    public void resizeApplet() {
        String[] args = {};
        browser_window.call("resize", args);
    }

    public void enablePrev(boolean enable) {
    	// The page function takes the opposite sense, so enabling sends "false" to disablePrev and
    	// disabling sends "true".
    	String value = "true";
    	if(enable) 
    		value = "false";
        String[] args = {value};
        browser_window.call("disablePrev", args);
    }

    public void enableNext(boolean enable) {
    	// Same inversion as enablePrev, sent to disableNext.
    	String value = "true";
    	if(enable) 
    		value = "false";
        String[] args = {value};
        browser_window.call("disableNext", args);
    }
    
    public void setURLS(String urls) {
        // Wraps the text in a smaller font tag before handing it to the page's setURLS function.
        String[] args = {"<font size='-1'>"+urls+"</font>"};
        browser_window.call("setURLS", args);
    }
    
    /**
     * Resizes only the shared list and does not call the superclass, so this call leaves the
     * applet's own size unchanged.
     */
    public void setSize(int width, int height) {
    	System.out.println("setSize("+width+", "+height+")");
    	list.setSize(width,height);
    }

}
