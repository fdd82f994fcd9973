/*
 * Downloads one URL on a thread it starts itself, then hands a PageObject to its
 * DownloadController. run connects with one-second timeouts and no redirect following, reads the
 * body in 5000-char chunks up to the size limit, and marks the page not_found or timed_out. It
 * then removes itself from controller.threads under the controller's lock before calling
 * controller.pageReady. cancel sets a volatile flag that the read loop checks, and a cancelled
 * download returns without reporting.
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

import wise.PageObject;

public class SpiderDownloadThread implements Runnable {

    String url;
    DownloadController controller;

    /**
     * The size limit is checked before each read, so a body can reach 54,999 chars.
     */
    static final int BUFFER_SIZE = 5000;
    static final int max_page_size = 50000;
    char[] buffer;
    static final int TIMEOUT = 1000;
    /**
     * volatile, so a cancel from another thread is seen by the read loop.
     */
    volatile boolean cancel = false;
    PageObject page = null;

    public SpiderDownloadThread(String the_url, DownloadController the_controller) {
        url = the_url;
        controller = the_controller;
        buffer = new char[BUFFER_SIZE];
        Thread t = new Thread(this);
        // run can begin before the constructor returns.
        t.start();
    }

    public void cancel() {
        cancel = true;
    }

    public void run() {

        try {
            int length = 0;
    
            System.out.println("starting to spider download " + url);
            long t1 = System.currentTimeMillis();
            StringBuffer body = new StringBuffer();
            boolean timed_out = false;
            boolean not_found = false;
    
            InputStream s = null;
            BufferedReader reader = null;
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                // a server that accepts but sends nothing ends the download
                c.setConnectTimeout(TIMEOUT);
                c.setReadTimeout(TIMEOUT);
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
                // Connect and read timeouts, along with HTTP errors that getInputStream does not
                // report as FileNotFoundException, land here.
                timed_out = true;
            }
    
            boolean finished = false;
    
            if (!not_found && !timed_out) {
                try {
                    while (finished == false && timed_out == false && length < max_page_size && !cancel) {
                        int read = reader.read(buffer);
                        if (read > 0) {
                            body.append(buffer,0,read);
                            length += read;
                        } else {
                            finished = true;
                        }
                    }
                } catch (IOException ex) { // file moved or deleted
                    // A read failure keeps the partial body, but the page is marked not_found.
                    not_found = true;
                } finally {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
    
            // notify that we're finished
            if (cancel)
                return;
    
            long t2 = System.currentTimeMillis();
            System.out.println("finished downloading " + url);
            System.out.println("time taken = " + (t2 - t1));
            System.out.println("timed_out = " + timed_out);
            System.out.println("not_found = " + not_found);
            page = new PageObject(url,body.toString());
    
            if (not_found)
                page.not_found = true;
            else if (timed_out)
                page.timed_out = true;
            System.out.println("about to call pageReady");
            // a finished thread leaves the controller's list, so expungeQueue cancels only running ones
            synchronized (controller) {
                controller.threads.removeElement(this);
            }
            controller.pageReady(page);

        } catch (OutOfMemoryError err) {
            // On OutOfMemoryError the buffer is dropped and no page is reported for this url.
            buffer = null;
            System.out.println("caught memory error in SpiderDownloadThread.run()");
        }
    }


}
