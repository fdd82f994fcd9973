/*
 * Holds the spider's settings and the objects it works with. These are static tuning values, the
 * download and index controllers it is given, a new URLFiler, and the static common_words list
 * that the constructor rebuilds.
 */
package wise.server;

import java.util.Hashtable;
import java.util.Vector;

public class SpiderController {

    public static final boolean standalone = false;

    /**
     * Static, so the 1000 set by NusearchServlet.init applies to every controller.
     */
    public static long SPIDER_PAUSE = 5000;

    public static float AHREF_RATING = 10;
    public static float SAME_HOST = (float)0.1;

    int url_range;

    // objects the spider uses
    DownloadController download_controller;
    IndexController index_controller;
    public URLFiler url_filer;
    Hashtable pending_urls = new Hashtable();

    public static Vector common_words = null;

    // initialize with all the objects it needs
    public SpiderController(DownloadController the_download_controller, IndexController the_index_controller) {

        // The list is static and rebuilt on each construction, so the last controller built
        // defines it for all of them.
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

        download_controller = the_download_controller;
        index_controller = the_index_controller;
        url_filer = new URLFiler();
    }

}
