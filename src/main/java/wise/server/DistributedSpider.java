/*
 * Runs a crawler client that pulls batches of URLs from a central server and passes each one to
 * DownloadHelper.requestPage, while a background thread packages the results as they build up.
 * main starts run() on a second thread, which checks every second whether
 * PageProcessor.pending_references has grown past MAX_PENDING and, if so, calls
 * PageProcessor.packageResults. The main thread stays in spider(), which fetches BATCH URLs at a
 * time and requests them one by one with a short pause. spiderOnce does the same work one URL per
 * call, keeping its place in the reader r between calls.
 */
package wise.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import wise.PageProcessor;

public class DistributedSpider implements Runnable
{
    static final String CONF_FILE = "/nusearch_spider/conf.txt";
    
    /**
     * Pause in milliseconds after each page request in spider().
     */
    public static long SPIDER_PAUSE = 200;
    /**
     * Wait in milliseconds after an empty or unreadable batch before asking the server again.
     */
    public static long SERVER_ERROR_PAUSE = 10000;
    public static long PACKAGE_PAUSE = 5000;

    /**
     * Number of URLs requested from the server per batch.
     */
    public static int BATCH = 100;
    /**
     * Count of pending references above which results are packaged.
     */
    public static int MAX_PENDING = 10000;
    
    public static String current_url = "";
    
    /**
     * Reader over the current batch used by spiderOnce; null means the next call fetches a new
     * batch.
     */
    BufferedReader r = null;
    
    public DistributedSpider()
    {
        // initialise
        try
        {
            String url = "http://search.example:9080/nujava/urls.jsp";

            // A probe connection to the server's URL page. If it fails for any reason, the server
            // base URL in PageProcessor is switched to a LAN address taken from a system property
            // or a fixed fallback, on port 9080.
            HttpURLConnection connection = (HttpURLConnection)((new URL(url)).openConnection());
            connection.connect();
            connection.disconnect();
            
        }
        catch(Exception ex)
        {
            // setting nusearch.lan_ip
            PageProcessor.NUSEARCH_URL = "http://" + System.getProperty("nusearch.lan_ip", "192.168.254.10") + ":9080";

            // Logged only when the probe failed and the LAN address is now in use.
            Nusearch3DSaver.log("using LAN IP");
        }
        
        Nusearch3DSaver.log("starting nuSearch remote spider");
        
        Nusearch3DSaver.log("max memory = " + Runtime.getRuntime().maxMemory());
        
        // These JDK networking properties give HttpURLConnection connections made afterward
        // 20-second read and connect timeouts.
        System.setProperty("sun.net.client.defaultReadTimeout", "20000");
        System.setProperty("sun.net.client.defaultConnectTimeout", "20000");
    }
    
    public static void main(String[] args)
    {
        System.out.println("starting nuSearch remote spider");
        
        System.out.println("max memory = " + Runtime.getRuntime().maxMemory());
        
        System.setProperty("sun.net.client.defaultReadTimeout", "20000");
        System.setProperty("sun.net.client.defaultConnectTimeout", "20000");
        
        System.out.println("starting thread");
        // Constructing the runnable also runs the probe and the LAN fallback before the packaging
        // thread starts.
        Thread thread = new Thread(new DistributedSpider());
        thread.start();
        
        // fetch, download and index urls from the server
        spider();
        
        System.out.println("exiting main");
    }
    
    public static void spider()
    {
        try
        {
            // The same probe is repeated here, with the same LAN fallback on failure, before the
            // crawl begins.
            String url = "http://search.example:9080/nujava/urls.jsp";

            HttpURLConnection connection = (HttpURLConnection)((new URL(url)).openConnection());
            connection.connect();        
        }
        catch(Exception ex)
        {
            // setting nusearch.lan_ip
            PageProcessor.NUSEARCH_URL = "http://" + System.getProperty("nusearch.lan_ip", "192.168.254.10") + ":9080";

            System.out.println("using LAN IP");
        }
        
        // The outer loop restarts the crawl after any exception.
        while(true)
        {
            try
            {
                while(true)
                {
                    while(true)
                    {
                        File conf_file = new File(CONF_FILE);

                        // If the first line of the conf file contains 'y', a message is only
                        // logged; the crawl carries on without pausing.
                        if(conf_file.exists())
                        {
                            BufferedReader reader = new BufferedReader(new FileReader(CONF_FILE));

                            String out_of_hours = reader.readLine();

                            reader.close();
                            
                            if(out_of_hours != null && out_of_hours.indexOf('y') > -1)
                            {
                                System.out.println("waiting until after hours");
                            }
                        }

                        // get new urls to spider from the server
                        System.out.println("about to get urls");

                        // The downloaded text is expected to hold one URL per line.
                        String urls  = RemoteDownloadThread.downloadCompressedData(PageProcessor.NUSEARCH_URL + "/nujava/request_urls.jsp?num=" + BATCH);
                        System.out.println("urls.length() = " + urls.length());
                        BufferedReader r = new BufferedReader(new StringReader(urls));

                        String url = null;
                        try
                        {
                            url = r.readLine();
                        }
                        catch(IOException ex)
                        {
                            System.out.println("exception here: " + ex);
                        }

                        // A null first line means the batch was empty, so the loop sleeps before
                        // asking again.
                        if(url == null)
                        {
                            System.out.println("url is null!");

                            try
                            {
                                Thread.currentThread().sleep(SERVER_ERROR_PAUSE);
                            }
                            catch(InterruptedException ex)
                            {
                                System.out.println("sleep exception:");
                                ex.printStackTrace();
                            }
                        }

                        // An empty line ends the batch just as the end of the text does.
                        while(url != null && url.length() > 0)
                        {
                            System.out.println("checking " + url);
                            DownloadHelper.requestPage(url);

                            System.out.println("requested page");

                            try
                            {
                                Thread.currentThread().sleep(SPIDER_PAUSE);
                            }
                            catch(InterruptedException ex)
                            {
                                System.out.println("sleep exception:");
                                ex.printStackTrace();
                            }

                            try
                            {
                                url = r.readLine();
                            }
                            catch(IOException ex)
                            {
                            }

                            // Packaging is also triggered inline here, in addition to the check
                            // made by the background thread.
                            if(PageProcessor.pending_references.size() > MAX_PENDING)
                            {
                                PageProcessor.packageResults();
                            }
                        }
                    }

                }
            }
            catch(Exception ex)
            {
                System.out.println("at end exception is " + ex);
                ex.printStackTrace();
            }
        }
    }
    
    public void spiderOnce()
    {
        try
        {
            // Nothing happens on a call while DownloadHelper.busy() reports true.
            if(!DownloadHelper.busy())
            {
                if(r == null)
                {
                    Nusearch3DSaver.log("about to get urls");

                    String urls  = RemoteDownloadThread.downloadCompressedData(PageProcessor.NUSEARCH_URL + "/nujava/request_urls.jsp?num=" + BATCH);
                    Nusearch3DSaver.log("urls.length() = " + urls.length());
                    r = new BufferedReader(new StringReader(urls));
                }

                String url = null;
                try
                {
                    url = r.readLine();
                }
                catch(IOException ex)
                {
                    Nusearch3DSaver.log("exception here: " + ex);
                }

                // Once the batch is used up, the reader is dropped so the next call downloads a
                // new batch.
                if(url == null)
                {
                    Nusearch3DSaver.log("url is null!");
                    
                    r = null;
                }
                else if(url.length() > 0)
                {
                    // An empty line is skipped without requesting anything, and the reader is kept
                    // for the next call.
                    Nusearch3DSaver.log("checking " + url);
                    
                    DownloadHelper.requestPage(url);

                    Nusearch3DSaver.log("requested page");
                }
            }
        }
        catch(Exception ex)
        {
            Nusearch3DSaver.log("at end exception is " + ex);
            ex.printStackTrace();
        }
    }
    
    public void run()
    {
        while(true)
        {
            // The thread yields and then sleeps for a second between checks.
            Thread.currentThread().yield();
            
            Nusearch3DSaver.log("sleeping before checking");
            
            try
            {
                Thread.currentThread().sleep(1000); // every second
            }
            catch(Exception ex) { }
            
            Nusearch3DSaver.log("pending refs = " + PageProcessor.pending_references.size());
            
            // Packaging runs when more than MAX_PENDING references are pending, and the time it
            // takes is logged.
            if(PageProcessor.pending_references.size() > MAX_PENDING)
            {
                Nusearch3DSaver.log("packaging");
                long t1 = System.currentTimeMillis();
                PageProcessor.packageResults();
                long t2 = System.currentTimeMillis();
                Nusearch3DSaver.log("time to package = " + (t2 - t1));
            }
        }
    }
}
