/*
 * Downloads one page on its own low-priority thread from a spec "<url_id> <checksum> <url>" and
 * hands the resulting PageObject to DownloadHelper.pageReady. The constructor parses the spec and
 * starts the thread. run opens an HTTP connection with one-second timeouts and no redirect
 * following, reads the body, and flags the page not_found or timed_out. A cancelled download never
 * reports. The static downloadCompressedData fetches and un-gzips a body on the caller's thread.
 */
package wise.server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import wise.PageObject;

public class RemoteDownloadThread implements Runnable {

    String url;
    int url_id = 0;
    int checksum = 0;
    static final int BUFFER_SIZE = 1000;
    /**
     * The limit is checked before each read, so a body can reach 50,999 chars.
     */
    static final int MAX_PAGE_SIZE = 50000;
    char[] buffer;
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    static final int TIMEOUT = 1000;
    boolean cancel = false;
    PageObject page = null;
    Thread t = null;

    public RemoteDownloadThread(String the_url) {
        // A blank spec reports a null page straight from the constructor, and no thread is
        // started.
        if (the_url == null || the_url.length() <= 0) {
            System.out.println("**** url is blank!");
            DownloadHelper.pageReady(null,this);
        }
        else {
            // format: "<url_id> <checksum> <url>"
            int i = the_url.indexOf(' ');
            url_id = Integer.parseInt(the_url.substring(0,i));
            the_url = the_url.substring(i+1);
            i = the_url.indexOf(' ');
            checksum = Integer.parseInt(the_url.substring(0,i));
            url = the_url.substring(i+1,the_url.length());

            // The shared current_url is set before the thread starts.
            DistributedSpider.current_url = url;
            buffer = new char[BUFFER_SIZE];
            t = new Thread(this);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public void run() {
        Thread.yield();
        InputStream s = null;
        BufferedReader reader = null;
        HttpURLConnection c = null;

        try {
            int length = 0;
            StringBuffer body = new StringBuffer();
            boolean timed_out = false;
            boolean not_found = false;

            try {
                c = (HttpURLConnection)new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                // a server that accepts but sends nothing ends the download
                c.setConnectTimeout(TIMEOUT);
                c.setReadTimeout(TIMEOUT);
                c.addRequestProperty("User-Agent","nuSearch Spider (compatible; MSIE 4.01; Windows NT)");
                c.connect();
                s = c.getInputStream();
                reader = new BufferedReader(new InputStreamReader(s));
            } catch (UnknownHostException ex) { // moved or deleted
                not_found = true;
            } catch (MalformedURLException ex) { // moved or deleted
                not_found = true;
            } catch (FileNotFoundException ex) { // not found
                not_found = true;
            } catch (IOException ex) { // timed out
                timed_out = true;
            }

            boolean finished = false;

            if (!not_found && !timed_out) {
                try {
                    while (finished == false && timed_out == false && length < MAX_PAGE_SIZE && !cancel) {
                        Thread.currentThread().yield();
                        // read returns -1 at end of stream, which sets finished.
                        int read = reader.read(buffer);
                        if (read > 0) {
                            body.append(buffer,0,read);
                            length += read;
                        } else {
                            finished = true;
                        }
                    }
                } catch (IOException ex) { // file moved or deleted
                    // A read failure keeps whatever body was already read, but the page is marked
                    // not_found.
                    not_found = true;
                }
            }

            // notify that we're finished
            if (cancel) {
                // The return still runs the finally block, which closes and disconnects, but
                // pageReady below is skipped.
                return;
            }

            // The page is built even when a flag is set, with an empty body if nothing was read.
            page = new PageObject(url,body.toString());
            page.url_id = url_id;
            page.old_checksum = checksum;

            if (not_found)
                page.not_found = true;
            else if (timed_out)
                page.timed_out = true;
        } catch (Exception ex) {
            // After an exception, page stays null and pageReady receives null.
            System.out.println("caught exception in run: " + ex);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (c != null)
                c.disconnect();
        }
        DownloadHelper.pageReady(page,this);
    }

    // download gzip-compressed data
    public static String downloadCompressedData(String url) {
        // download the data
        System.out.println("about to download compressed data");
        char[] buffer = new char[BUFFER_SIZE];
        StringBuffer body = new StringBuffer();
        BufferedReader reader = null;
        HttpURLConnection c = null;
        int length = 0;

        System.out.println("entering try block");
        try {
            c = (HttpURLConnection)new URL(url).openConnection();
            System.out.println("got connection");
            c.setInstanceFollowRedirects(false);
            c.connect();
            System.out.println("connected");
            GZIPInputStream z = new GZIPInputStream(c.getInputStream());
            reader = new BufferedReader(new InputStreamReader(z));
            boolean finished = false;
            while (finished == false && length < MAX_PAGE_SIZE) {
                int read = reader.read(buffer);
                if (read > 0) {
                    body.append(buffer,0,read);
                    length += read;
                } else {
                    finished = true;
                }
            }

            System.out.println("about to close");

            reader.close();
            z.close();
            c.disconnect();
        } catch (Exception ex) {
            System.out.println("exception in RemoteDownloadThread: " + ex);
            // a failed download gives no data, not a part of it
            body.setLength(0);
            if (c != null) c.disconnect();
        }
        System.out.println("finished downloading compressed data");
        return body.toString();
    }

    /**
     * The flag makes run skip reporting. stop throws ThreadDeath in the download thread, which the
     * catch in run does not take, so pageReady is not reached.
     */
    public void cancel() {
        cancel = true;
        // a blank url started no thread
        if (t != null) t.stop();
    }
}
