/*
 * Stores and searches a word index split across several servers. Each reference is sent as one UDP
 * datagram to the server that owns its hash, and nothing is read back. A search sends each term
 * over a kept-open TCP connection to the server that owns that term's hash, and reads back a list
 * of url ids that ends with a zero. The lists are then scanned together, row by row. A url id is
 * written out once it has been counted under every term. The shared sockets, the ids table and the
 * rows table are instance state, so both public methods that use them are synchronized.
 */
package wise.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import wise.IntObject;

/**
 * This class talks to the distributed index servers
 *
 */

public class IndexFiler {

    /**
     * Terms in this list are dropped from searches in retrieveIndex.
     */
    Vector common_words = null;
    /**
     * At most this many url ids are kept per term; any further ids in a reply are read and thrown
     * away.
     */
    int buffer_size = 25000;
    byte[] buffer = new byte[buffer_size * 8];
    /**
     * There is one row per search term, so a search can use at most 10 terms, and rows[i] counts
     * the valid entries in ids[i].
     */
    int[][] ids = new int[10][buffer_size];
    int[] rows = new int[10];

    // the index servers: setting nusearch.index_servers, a comma list
    static final String[] DISTRIBUTED_INDEX = System.getProperty("nusearch.index_servers",
    "192.168.254.10,192.168.254.129,192.168.254.3").split(",");
    /**
     * Searches use this TCP port, while new references go by UDP to PORT + 1.
     */
    static final int PORT = 4000;

    /**
     * These arrays line up by index with DISTRIBUTED_INDEX and are filled lazily by
     * ensureConnection.
     */
    Socket[] distributed_socket = new Socket[DISTRIBUTED_INDEX.length];
    DataInputStream[] distributed_input = new DataInputStream[DISTRIBUTED_INDEX.length];
    DataOutputStream[] distributed_output = new DataOutputStream[DISTRIBUTED_INDEX.length];

    Socket[] distributed_socket2 = new Socket[DISTRIBUTED_INDEX.length];
    DataOutputStream[] distributed_output2 = new DataOutputStream[DISTRIBUTED_INDEX.length];
    /**
     * The datagram socket is created on the first addReference call and then reused for every
     * later send.
     */
    DatagramSocket sender = null;

    public IndexFiler() {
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
    }

    /**
     * Opens a connection only when the slot is null, so an open connection is kept across
     * searches. On failure the exception is printed and the slot stays null, so the next write to
     * it throws and retrieveIndex's outer catch ends that search.
     */
    public void ensureConnection(int which) {
        if (distributed_socket[which] == null) {
            try {
                distributed_socket[which] = new Socket(DISTRIBUTED_INDEX[which], PORT);
                distributed_socket[which].setKeepAlive(true);
                distributed_input[which] = new DataInputStream(new BufferedInputStream(distributed_socket[which].getInputStream()));
                distributed_output[which] = new DataOutputStream(distributed_socket[which].getOutputStream());

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void addReference(int word_id, int url_id, float relevence,
    int hash) {
        try {
            // hash must lie in 0..999 or the index falls outside the array. For example, with
            // three servers, hash 500 gives 500*3/1000 = 1 and hash 999 gives 2.
            int server_id = hash*DISTRIBUTED_INDEX.length/1000;

            // packet layout: word_id hash url_id score, each a big-endian int
            // Relevance is truncated toward zero, so 2.9 is sent as 2.
            int score = (int)relevence;

            // Each int is written high byte first, so word_id 258 becomes the bytes 0, 0, 1, 2.
            byte[] b = {
            (byte)(word_id >> 24), (byte)(word_id >> 16), (byte)(word_id >> 8), (byte)word_id,
            (byte)(hash >> 24), (byte)(hash >> 16), (byte)(hash >> 8), (byte)hash,
            (byte)(url_id >> 24), (byte)(url_id >> 16), (byte)(url_id >> 8), (byte)url_id,
            (byte)(score >> 24), (byte)(score >> 16), (byte)(score >> 8), (byte)score
            };
            DatagramPacket packet = new DatagramPacket(b, 16, InetAddress.getByName
            (DISTRIBUTED_INDEX[server_id]), PORT + 1);
            if (sender == null) {
                sender = new DatagramSocket();
            }
            sender.send(packet);
        }
        catch (Exception e) {
            System.out.println("got exception here: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Write up to 100 entries that match every search term to the writer.
     * @param words
     * @param out
     */
    public synchronized void retrieveIndex(String words, PrintWriter out) {

        System.out.println("start retrieveIndex");

        {
            // Lowercasing here means that terms match the lowercase words counted by
            // IndexController.addWord.
            words = words.toLowerCase();
            // the unique search terms, without common words
            Vector search_words = new Vector();
            try {
                StreamTokenizer keys = new StreamTokenizer(new StringReader(words.toLowerCase()));
                // an apostrophe or slash separates words rather than starting a quote or comment
                keys.ordinaryChar('\'');
                keys.ordinaryChar('/');
                // A token that starts with a digit is read as a number, and StreamTokenizer leaves
                // sval null for numbers and single punctuation marks, so those tokens are skipped.
                while (keys.nextToken() != StreamTokenizer.TT_EOF) {
                    String term = keys.sval;
                    if (term != null && !search_words.contains(term) && !common_words.contains(term) &&
                    term.length() > 1) {
                        search_words.addElement(term);
                    }
                }
            }
            catch (java.io.IOException e) {
                System.out.println("caught exception whilst tokenizing");
                e.printStackTrace();
            }

            Hashtable potential_matches = new Hashtable();
            int size = search_words.size();
            // Terms after the tenth are ignored, because ids and rows only have 10 rows.
            if (size > 10) {
                size = 10;
            }

            int max_results = 100;
            int results = 0;
            long start = System.currentTimeMillis();

            // retrieve the records
            try {
                int max_rows = 0;
                System.out.println("size = " + size);

                for (int i = 0; i < size; i++) {
                    String term = search_words.elementAt(i).toString();
                    System.out.println("term = " + term);
                    // hashCode can be negative, so the remainder is shifted into 0..999. For
                    // example, -1234 % 1000 = -234, then (-234 + 1000) % 1000 = 766.
                    int hash = term.hashCode() % 1000;
                    hash = (hash + 1000) % 1000;

                    // terms are sent padded with spaces to at least 50 characters
                    while (term.length() < 50) {
                        term = term + ' ';
                    }

                    {

                        int server_id = hash*DISTRIBUTED_INDEX.length/1000;
                        System.out.println("server_id = " + server_id);

                        System.out.println("about to ensure connection");
                        ensureConnection(server_id);
                        System.out.println("ensured connection");
                        try {
                            System.out.println("term = " + term);
                            System.out.println("dist out = " + distributed_output[server_id]);
                            // getBytes uses the platform default charset. A term longer than 50
                            // characters is sent unpadded.
                            distributed_output[server_id].write(term.getBytes());
                            distributed_output[server_id].flush();
                        }
                        catch (java.io.IOException e) {
                            // After a failed write there is one reconnect and resend. A second
                            // failure goes to the outer catch and ends the whole search.
                            System.out.println("trying to connect again");
                            try {
                                distributed_socket[server_id].close();
                            }
                            catch (Exception e2) {
                            }
                            distributed_socket[server_id] = null;
                            ensureConnection(server_id);
                            distributed_output[server_id].write(term.getBytes());
                            distributed_output[server_id].flush();
                        }

                        // read url ids until a zero ends the record
                        boolean end_of_record = false;
                        int j = 0;

                        while (j < buffer_size && !end_of_record) {
                            int id = distributed_input[server_id].readInt();
                            if (id == 0) {
                                end_of_record = true;
                            }
                            else {
                                ids[i][j] = id;
                            }
                            j++;
                        }
                        // j also counted the terminating 0, if one was read, hence j - 1.
                        int num_rows = end_of_record ? j - 1 : j;
                        // ids past buffer_size are read up to the 0 and dropped, so the next search
                        // starts at its own record
                        while (!end_of_record) {
                            end_of_record = (distributed_input[server_id].readInt() == 0);
                        }
                        // The longest list sets how many rows the matching loop below scans.
                        max_rows = Math.max(max_rows, num_rows);

                        System.out.println("rows = " + num_rows);
                        rows[i] = num_rows;
                    }

                }

                long finished_receiving = System.currentTimeMillis();
                System.out.println("retrieve rows took " + (finished_receiving -
                start) + "ms");

                DiscIndex di = DiscIndex.getDiscIndex();

                Vector site_urls = new Vector();
                // now process and match the rows

                System.out.println("most_rows = " + max_rows);

                // The lists are read across, one row at a time, so each list adds one url id per
                // pass. The loop stops once 100 lines have been written or every row has been
                // read.
                for (int j = 0; j < max_rows && results < max_results; j++) {
                    for (int i = 0; i < size; i++) {
                        if (rows[i] > j) {
                            Integer url_id = new Integer(ids[i][j]);
                            IntObject I = (IntObject)potential_matches.get(url_id);
                            if (I == null) {
                                I = new IntObject();
                                potential_matches.put(url_id, I);
                            }
                            I.i += 1;
                            // A count equal to size means the url id has now been seen once under
                            // each term, provided no single list repeats an id. Later sightings
                            // push the count past size and do not write the url again.
                            if (I.i == size) {
                                // found in every term's list - send it to the client
                                int url_id2 = url_id.intValue();
                                URLObject uo = di.getRecord(url_id2);
                                String url = uo.url;
                                System.out.println(url);
                                if (url.length() > 0) {
                                    // indexOf finds the first ".ram" only, so the url is skipped
                                    // only when that first match is its last four characters. For
                                    // example, "a.ram" has length 5 and the match is at index 1,
                                    // which equals 5 - 4.
                                    if (url.indexOf(".ram") != url.length() - 4) { // strip out media
                                        // now check for duplicates
                                        String new_url = url;
                                        int pos = new_url.indexOf("index.htm");
                                        if (pos > -1) {
                                            new_url = url.substring(0, pos);
                                        }
                                        if (new_url.charAt(new_url.length() - 1 ) == '/') {
                                            new_url = new_url.substring(0, new_url.length() - 1 );
                                        }
                                        if (!site_urls.contains(new_url)) {
                                            site_urls.add(new_url);

                                            // Each result line holds the url id, checksum, url and
                                            // title, separated by single spaces.
                                            out.write(url_id2 + " " + uo.checksum + " " + url + " " + uo.title);
                                            out.write("\n");
                                            out.flush();
                                            results++;
                                        }
                                    }
                                }
                                else {
                                    System.out.println("retrieved URL of length zero!");
                                }
                            }
                            else
                                if (I.i > size) {
                                    System.out.println("error: I.i > size!");
                                }
                        }
                    }
                }

                out.flush();

                long end = System.currentTimeMillis();
                System.out.println("whole lot (" + results + ") took " + (end - start) +
                "ms using " + max_rows + " rows");
            }
            catch (Exception e) {
                System.out.println("exception during retrieveIndex = " + e.getMessage());
                e.printStackTrace(System.out);


            }


        }

    }

}
