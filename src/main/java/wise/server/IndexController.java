package wise.server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import wise.WordReference;

/**
 * This class controls the Index.
 *
 */

public class IndexController {

    static final String punct = " ,.;:!?\"'/()-&%\u00a3$*+=#~@\\";
    /**
     * Only lowercase ASCII letters and digits are kept; uppercase letters are dropped, not folded,
     * so "Don't" becomes "ont".
     */
    static final String alpha = "0123456789abcdefghijklmnopqrstuvwyxz";

    IndexFiler filer = null;

    public IndexController() {
        filer = new IndexFiler();
    }

    public void addReference(int word_id, int url_id, float relevence, int hash) {
        filer.addReference(word_id, url_id, relevence, hash);
    }

    /**
     * Adds a word to a table of word counts for this page
     * @param w Table of words to their counts.
     * @param s Word to add.
     */
    public void addWord(Hashtable w, String s) {
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < s.length(); j++) {
            if (alpha.indexOf(s.charAt(j)) > -1) {
                b.append(s.charAt(j));
            }
        } // end for

        String temp = b.toString();
        // Words of one character or fewer after filtering, and common words, are not counted.
        if (temp.length() > 1 && !SpiderController.common_words.contains(temp)) {
            // an integer to hold how often it appears
            Integer I = (Integer)w.get(temp);
            int i = 0;
            if (I != null) {
                i = I.intValue();
            }
            i++;
            w.put(temp, new Integer(i));
        }
    }

    /**
     * Write up to 100 matching entries to the writer.
     * @param words
     * @param out
     */
    public void retrieveIndex(String words, PrintWriter out) {
        filer.retrieveIndex(words, out);
    }

    /**
     * Ask an outside search engine to provide some results
     *
     * @return a vector of WordReferences
     */
    public Vector retrieveRemoteIndex(String search_terms) {
        // search_terms is appended as given, so it must already be in URL query form.
        String pageurl = "http://localhost:8080/nusearch?term=" + search_terms;
        Vector out = new Vector();

        // try accessing search service
        boolean timed_out = false;
        boolean error = false;
        BufferedReader page_retreiver = null;
        // Host, url and file-not-found errors set error; any other IOException sets timed_out.
        // Either way an empty vector is returned.
        try {
            URL url = new URL(pageurl);
            page_retreiver = new BufferedReader(new InputStreamReader(url.openStream()));
        }
        catch (UnknownHostException ue) { // host not found
            error = true;
        }
        catch (MalformedURLException ue) { // bad url
            error = true;
        }
        catch (FileNotFoundException fe) { // file not found
            error = true;
        }
        catch (IOException ie) { // problems accessing file
            timed_out = true;
        }

        if (!error && !timed_out) {
            try {
                String line;
                boolean done = false;
                // Each response line becomes one WordReference; if reading fails, the lines read
                // so far are still returned.
                while (!done && !timed_out) {
                    line = page_retreiver.readLine();
                    if (line != null) {
                        out.addElement(new WordReference(line));
                    }
                    else {
                        done = true;
                    }
                }
            }
            catch (IOException ie) {
                // Some problem
                error = true;
            }
            try {
                page_retreiver.close();
            }
            catch (IOException ie) {
            }
        }
        // Never null; empty when the service could not be reached.
        return out;

    }


}
