/*
 * Receives spider results by POST, updates page titles and checksums in the DiscIndex, and buffers
 * word references into 1000 buckets keyed by URL hash, appending a bucket to a ".refs" file once
 * it holds MAX_TBD entries. init looks up the DataSource, builds the download, index and spider
 * controllers, and starts run on its own thread. run cycles over the buckets forever, waiting on
 * IndexGenerator.waitUntilAfterHours before each one. Once a bucket's refs file passes 10,000,000
 * bytes, run gives ids to unseen URLs and sends each reference as a 58-byte UDP datagram to an
 * index server chosen by word hash. GET answers a search term through the IndexController, or
 * prints the stored URL for a url_id.
 */
package wise.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class NusearchServlet extends HttpServlet implements Runnable {

    /**
     * doPost appends each bucket here as "<hash>.refs", and run renames the file to
     * "<hash>.refs_work" while it consumes it.
     */
    static final String INDEX_DIRECTORY = "/disc_index/pending/";
    /**
     * Holds one "<hash>.urls" file per bucket, a run of writeUTF url then writeInt id pairs, which
     * run loads and appends to.
     */
    static final String URL_DIRECTORY = "/disc_index/urls/";
    /**
     * Number of Refs a bucket collects in memory before doPost appends them to disk.
     */
    static final int MAX_TBD = 500;

    public static DownloadController download_controller;
    public static SpiderController spider_controller;
    IndexController index_controller;
    IndexGenerator index_generator;

    static DataSource datasource = null;
    int pending_new_urls = 0;

    float word_select_time = 0;
    float word_insert_time = 0;
    float word_hashtable_time = 0;
    float url_hashtable_time = 0;
    float pop_time = 0;
    float add_ref_time = 0;
    float select_url_time = 0;
    float append_url_time = 0;
    float insert_url_time = 0;
    float read_entry_time = 0;

    /**
     * Static map from bucket number (an Integer from 0 to 999) to the Vector of Refs waiting to be
     * written; every request shares it, so the lookup in doPost is synchronized.
     */
    public static Hashtable pending_refs = new Hashtable();

    public Hashtable pending_urls = new Hashtable();

    /**
     * Id for the next URL not yet in its bucket's url file; run starts it at the disc index size
     * plus one, and it only grows.
     */
    int next_url_id = 0;

    // the index servers: setting nusearch.index_servers, a comma list
    static final String[] DISTRIBUTED_INDEX = System.getProperty("nusearch.index_servers",
    "192.168.254.10,192.168.254.129,192.168.254.3").split(",");
    /**
     * Reference datagrams go to PORT+1, that is 4001.
     */
    static final int PORT = 4000;

    /**
     * Created on the first addReference call and reused afterwards; addReference is synchronized,
     * so only one caller uses it at a time.
     */
    DatagramSocket sender = null;
    int refs = 0;

    public void init() {

        // These are JVM-wide system properties, so they reach every later connection that reads
        // them, with a value of ten seconds.
        System.setProperty("sun.net.client.defaultReadTimeout", "10000");
        System.setProperty("sun.net.client.defaultConnectTimeout","10000");

        System.out.println("max memory = " + Runtime.getRuntime().maxMemory());
        try {
            System.out.println("NusearchServlet.init()");
            Context context = new InitialContext();
            datasource = (DataSource) context.lookup("java:comp/env/jdbc/nuSearch");
        } catch (Exception ex) {
            // A failed lookup is only printed and leaves datasource null.
            ex.printStackTrace();
        }

        try {
            download_controller = new DownloadController();
            download_controller.MAX_CACHE_SIZE = 0;
            download_controller.MAX_THREADS = 20;
            download_controller.MAX_WAITING = 1;
            index_controller = new IndexController();
            spider_controller = new SpiderController(download_controller, index_controller);
            spider_controller.SPIDER_PAUSE = 1000;
            
            // start reference processing thread
            Thread t = new Thread(this);
            // run loops for the servlet's life; index_controller must already be set here, because
            // doGet uses it.
            t.start();

        } catch (OutOfMemoryError err) {
            System.out.println("memory error in init");
            err.printStackTrace();
        }

    }

    /**
     * A "term" parameter takes precedence over "url_id"; for example "?url_id=42" prints the url
     * of record 42. A non-numeric id or any other exception is printed, and the response is left
     * as written so far.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        System.out.println("NusearchServlet.doGet()");
        try {
            String search_term = req.getParameter("term");
            String url_id = req.getParameter("url_id");

            PrintWriter writer = res.getWriter();
            if (search_term != null) {
                long t1 = System.currentTimeMillis();
                index_controller.retrieveIndex(search_term, writer);
                long t2 = System.currentTimeMillis();
                System.out.println("retrieve index took " + (t2 - t1) + " ms");
            } else if (url_id != null) {
                writer.println(DiscIndex.getDiscIndex().getRecord(Integer.parseInt(url_id)).url);
            }
        } catch (Exception ex) {
            System.out.println("exception: " + ex);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        System.out.println("NusearchServlet.doPost");
        try {
            DiscIndex idx = DiscIndex.getDiscIndex();
            // The body is a zlib stream: an int title count, then for each title an int url_id, an
            // int checksum and a UTF title. Next comes an int URL count, and for each URL a UTF
            // url and an int ref count, followed by UTF word and float rating pairs.
            DataInputStream d = new DataInputStream(new InflaterInputStream(req.getInputStream()));

            int num_titles = d.readInt();
            System.out.println("num_titles = " + num_titles);
            for (int i=0;i<num_titles;++i) {
                int url_id = d.readInt();
                int checksum = d.readInt();
                String title = d.readUTF();
                System.out.println(url_id + " = " + title);
                // Read-modify-write of an existing record: it gets the new title, the checksum and
                // the current time, and is stored back under the same id.
                URLObject u = idx.getRecord(url_id);
                u.title = title;
                u.checksum = checksum;
                u.last_checked = new Date();
                idx.putRecord(u, url_id);
            }

            int num_urls = d.readInt();
            for (int i=0;i<num_urls;++i) {
                String url = d.readUTF();
                int num_refs = d.readInt();
                for (int j=0;j<num_refs;++j) {
                    String word = d.readUTF();
                    float rating = d.readFloat();
                    Ref r = new Ref(url,word,rating);
                    // String.hashCode can be negative and Java's % keeps the sign, so 1000 is
                    // added before a second %. For example, -2503 gives -503, then 497; 2503 gives
                    // 503, then 1503, then 503 again.
                    int hash = (url.hashCode() % 1000);
                    hash = (hash + 1000) % 1000;
                    Vector v;
                    // one vector a hash, even when two posts add its first reference at once
                    synchronized (pending_refs) {
                        v = (Vector)pending_refs.get(new Integer(hash));
                        if (v == null) {
                            v = new Vector();
                            pending_refs.put(new Integer(hash), v);
                        }
                    }
                    v.add(r);
                    // Each new Ref is added unlocked; the flush takes the vector's own lock so
                    // that the write and the clear happen together.
                    if (v.size() >= MAX_TBD) {
                        synchronized (v) {
                            String filename = INDEX_DIRECTORY + hash + ".refs";
                            FileOutputStream fos = null;
                            try {
                                // Append mode means batches pile up in the same file until run
                                // renames it.
                                fos = new
                                        FileOutputStream(filename,true);
                                DataOutputStream dos = new
                                        DataOutputStream(fos);
                                // Each record is written as UTF url, UTF word and float rating,
                                // the same order in which run reads them.
                                for (int k=0;k<v.size();k++) {
                                    Ref the_ref = (Ref)v.elementAt(k);
                                    dos.writeUTF(the_ref.url);
                                    dos.writeUTF(the_ref.word);
                                    dos.writeFloat(the_ref.rating);
                                }
                                fos.close();
                                // a batch that could not be written stays, and is written with the next
                                v.clear();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                if (fos != null) try { fos.close(); } catch (IOException ex2) { }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("caught exception: " + ex);
            ex.printStackTrace();
        }
    }


    /**
     * Retries once a second until the DataSource returns a connection, so it never returns null
     * and blocks for as long as the database refuses.
     */
    public static Connection getConnection() throws SQLException {

        Connection con = null;
        while (con == null) {
            try {
                con = datasource.getConnection();
            } catch (SQLException ex) {
                System.out.println("couldn't get connection!");
                System.out.println("exception is " + ex);
                // sleep for a second
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return con;

    }

    public void run() {
        System.out.println("starting reference processing thread");
        // One buffer is reused for every datagram, in the layout addReference fills: 50 word
        // bytes, 4 id bytes and 4 rating bytes.
        byte[] data = new byte[58];
        try {
            DiscIndex disc_index = DiscIndex.getDiscIndex();
            // New ids continue after the index's current size; for example, a size of 1200 makes
            // the first new URL id 1201.
            next_url_id = disc_index.size()+1;
            while (true) {
                // Buckets are visited from 0 to 999 in order, then the sweep starts again.
                for (int hash=0;hash<1000;++hash) {
                    System.out.println("next_url_id = " + next_url_id);

                    IndexGenerator.waitUntilAfterHours();
                    try {
                        String filename = INDEX_DIRECTORY + hash + ".refs";
                        String new_filename = INDEX_DIRECTORY + hash + ".refs_work";
                        File f1 = new File(filename);
                        // Only a refs file over 10,000,000 bytes is processed; smaller buckets get
                        // a one-second sleep and keep growing.
                        if (f1.exists() && f1.length() > 10000000) {

                            int this_refs = 0;
                            int this_new_urls = 0;

                            System.out.println("adding references for URL hash = " + hash);
                            System.out.println("refs size = " + f1.length());

                            long t1 = System.currentTimeMillis();

                            Hashtable urls = new Hashtable();

                            // load URLs into hashtable
                            String url_filename = URL_DIRECTORY + hash + ".urls";
                            File url_file = new File(url_filename);
                            // a bucket with no urls yet starts with an empty file
                            url_file.createNewFile();
                            FileInputStream fis = new FileInputStream(url_file);
                            BufferedInputStream bis = new BufferedInputStream(fis);
                            DataInputStream dis = new DataInputStream(bis);
                            boolean finished = false;
                            // Pairs are read until readUTF or readInt throws, normally at end of
                            // file; any other failure also ends loading without a message.
                            while (!finished) {
                                Thread.currentThread().yield();
                                try {
                                    String url = dis.readUTF();
                                    Integer ID = new Integer(dis.readInt());
                                    urls.put(url,ID);
                                } catch (Exception ex) {
                                    finished = true;
                                }
                            }
                            dis.close(); bis.close(); fis.close();

                            System.out.println("num urls = " + urls.size());


                            // rename refs so additional refs can come in
                            File new_file = new File(new_filename);
                            // Renaming first makes the next flush from doPost create a fresh
                            // ".refs" file instead of appending to the one being read.
                            f1.renameTo(new_file);

                            // now process new refs
                            fis = new FileInputStream(new_file);
                            bis = new BufferedInputStream(fis);
                            dis = new DataInputStream(bis);
                            FileOutputStream fos = null;
                            BufferedOutputStream bos = null;
                            DataOutputStream dos = null;

                            // Only newly assigned pairs are appended, so the url file keeps every
                            // URL the bucket has ever been given an id for.
                            fos = new FileOutputStream(url_filename,true);
                            bos = new BufferedOutputStream(fos);
                            dos = new DataOutputStream(bos);

                            finished = false;
                            while (!finished) {
                                try {
                                    String url = dis.readUTF();
                                    String word = dis.readUTF();
                                    float rating = dis.readFloat();


                                    // References with a url of DiscIndex.STRING_LENGTH or more
                                    // characters, or a one-character word, are skipped and not
                                    // counted.
                                    if (url.length() < DiscIndex.STRING_LENGTH && word.length() > 1) {


                                        Integer ID = (Integer)urls.get(url);

                                        // An unseen URL gets the next id, a DiscIndex record under
                                        // that id and an entry in the url file, followed by a 10
                                        // ms sleep.
                                        if (ID == null) {
                                            ID = new Integer(next_url_id++);
                                            urls.put(url,ID);
                                            ++this_new_urls;
                                            URLObject u = new URLObject(url);
                                            disc_index.putRecord(u,ID);
                                            dos.writeUTF(url);
                                            dos.writeInt(ID.intValue());
                                            try {
                                                Thread.sleep(10);
                                            } catch (InterruptedException ex) { }
                                        }

                                        int url_id = ID.intValue();

                                        // The reference goes out as one datagram; see
                                        // addReference.
                                        addReference(word, url_id, rating, data);

                                        ++this_refs;
                                    }

                                } catch (EOFException ex) {
                                    finished = true;
                                }
                            }
                            dis.close(); bis.close(); fis.close();
                            dos.close(); bos.close(); fos.close();

                            // The work file is removed once all its refs have been sent; new refs
                            // are already going to a fresh ".refs" file.
                            new_file.delete();


                            long t2 = System.currentTimeMillis();

                            // Rates are computed from whole seconds.
                            int secs = (int)((t2-t1)/1000);
                            System.out.println("time for this hash = " + secs + "s");
                            System.out.println("this refs = " + this_refs);
                            System.out.println("this new urls = " + this_new_urls);
                            System.out.println(">>> refs / s = " + (this_refs / secs));
                            System.out.println(">>> new urls / s = " + (this_new_urls / secs));

                            // pause for a bit so spider can add more references
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) { }
                        }
                        else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) { }
                        }
                    } catch (Exception ex) {
                        // A failure in one bucket is printed, and the sweep moves on to the next
                        // bucket.
                        ex.printStackTrace();
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A single word reference held in pending_refs between doPost and the flush to disk.
     */
    public class Ref {
        String url = "";
        String word = "";
        float rating = 0;

        public Ref(String url, String word, float rating) {
            this.url = url; this.word = word; this.rating = rating;
        }
    }

    /**
     * The caller supplies the data buffer. Word hash, id and rating are packed into it and sent to
     * one index server.
     */
    public synchronized void addReference(String word, int url_id, float rating, byte[] data) {
        try {

            int hash = (word.hashCode() % 1000);
            hash = (hash + 1000) % 1000;
            // The word hash is scaled to a server index. With three servers, hashes 0–333 go to
            // server 0, 334–666 to server 1 and 667–999 to server 2.
            int server_id = ((hash * DISTRIBUTED_INDEX.length) / 1000);

            int u = url_id;
            // The rating is truncated toward zero; for example, 7.9 is sent as 7.
            int r = (int)rating;

            // The word is cut or padded with spaces to exactly 50 chars, and each char keeps only
            // its low 8 bits.
            if (word.length() > 50)
                word = word.substring(0,50);
            for (;word.length() < 50;word+=' ');
            for (int i=0;i<50;++i) {
                data[i] = (byte)word.charAt(i);
            }

            // The url id is stored big-endian in bytes 50–53; for example, 1201 (0x4B1) becomes 00
            // 00 04 B1.
            data[50] = (byte)(u >> 24);
            data[51] = (byte)(u >> 16);
            data[52] = (byte)(u >> 8);
            data[53] = (byte)u;

            // The rating is stored big-endian in the same way, in bytes 54–57.
            data[54] = (byte)(r >> 24);
            data[55] = (byte)(r >> 16);
            data[56] = (byte)(r >> 8);
            data[57] = (byte)r;

            // The server name is resolved on every call.
            DatagramPacket packet = new DatagramPacket(data,58,
                    InetAddress.getByName(DISTRIBUTED_INDEX[server_id]),PORT+1);
            if (sender == null) {
                sender = new DatagramSocket();
            }
            sender.send(packet);

        } catch (Exception ex) {
            // A failed send is only logged, and that reference is not sent again.
            System.out.println("got exception here: " + ex);
            ex.printStackTrace();
        }
    }


}
