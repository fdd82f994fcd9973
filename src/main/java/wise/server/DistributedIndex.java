/*
 * Serves word lookups from the bucket files and collects new word references. main starts run() on
 * a second thread, which takes 58-byte UDP packets on port 4001 and appends them to per-bucket
 * delta files in batches of 50. The main thread then stays in createServerSocket, which answers
 * TCP lookups on port 4000 one client at a time. A lookup hashes the word to a bucket, scans that
 * file's word table for an exact match, and sends back the URL ids from the word's reference list
 * followed by a 0. Both loops rebuild their socket after any exception and never return.
 */
package wise.server;

import com.devdaily.opensource.database.DDConnectionBroker;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import wise.WordReference;

public class DistributedIndex implements Runnable
{
    static DDConnectionBroker broker = null;
    
    static final String DATABASE_URL = "jdbc:mysql://192.168.254.129:3306/nusearch";
    static final String INDEX_DIRECTORY = "/disc_index/index/";
    
    /**
     * The static buffer holds up to 25000 pairs of 8 bytes each (200,000 bytes) and is used only
     * by the TCP serving loop.
     */
    static int buffer_size = 25000;
    static byte[] buffer = new byte[buffer_size * 8];
    
    static final int PORT = 4000;
    
    static IndexGenerator index_generator;
    
    /**
     * Maps each bucket number to a Vector of pending WordReference objects; only run() touches it.
     */
    Hashtable tbds = new Hashtable();
    /**
     * Number of pending references in one bucket that triggers an append to that bucket's delta
     * file.
     */
    static final int max_tbd = 50;
    
    public static void main(String args[])
    {
        System.out.println("Starting distributed index");
        System.out.println("max memory = " + Runtime.getRuntime().maxMemory());
        
        Thread thread = new Thread(new DistributedIndex());
        thread.start();
        
        index_generator = new IndexGenerator();
        
        // wait for connections to retrieve data for index retrievers
        createServerSocket();
    }
    
    public static void createServerSocket()
    {
        // Each iteration binds a new server socket and serves exactly one connection until it
        // fails or closes.
        while(true)
        {
            ServerSocket server_socket = null;
            Socket socket = null;
            
            try
            {
                server_socket = new ServerSocket(PORT);
                // A timeout of 0 makes accept wait indefinitely.
                server_socket.setSoTimeout(0); // no timeout

                System.out.println("about to wait for connection on port 4000");

                socket = server_socket.accept();
                socket.setKeepAlive(true);

                System.out.println("got connection on port 4000");
                System.out.flush();
                
                DataInputStream input = new DataInputStream(socket.getInputStream());
                
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                byte[] data = new byte[50];

                // Each request is a 50-byte word, and each reply is a series of 4-byte ids ending
                // in 0. When the client closes, readFully throws EOFException, which leads to the
                // outer catch.
                while(true)
                {
                    input.readFully(data, 0, 50);

                    String untrimmed_word = new String(data, 0, 50);
                    String the_word = untrimmed_word.trim();
                    
                    // A hashCode of -1234 gives -234, then 766, then bucket 766; this maps every
                    // word into 0 to 999.
                    final int hash = (1000 + (the_word.hashCode() % 1000)) % 1000;

                    System.out.println("retrieving index for word = " + the_word + "(hash = " + hash + ")");

                    long t1 = System.currentTimeMillis();
                    
                    // After decoding, j is one more than the number of ids sent: a word with 3 ids
                    // leaves j at 4, and a missing file or word leaves j at 1, so "rows" prints 0.
                    int j = 1;
                    
                    final File file = new File(INDEX_DIRECTORY+hash+".index");
                    
                    if(file.exists())
                    {
                        RandomAccessFile f = null;
                        try
                        {
                            f = new RandomAccessFile(file, "r");
                            
                            long len = f.length();
                            // The header holds the start of the word table, as written by the
                            // conversion and repair tools.
                            int index_offset = f.readInt();
                            
                            System.out.println("seeking to word index at " + index_offset);
                            
                            f.seek(index_offset);
                            
                            int offset = -1;
                            boolean found = false;
                            
                            // Linear scan of the table; it stops once fewer than 6 bytes remain,
                            // which is the size of the smallest possible entry (2 length bytes, an
                            // empty word and a 4-byte offset).
                            while(!found && f.getFilePointer() < (len - 5))
                            {
                                String word = f.readUTF();
                                int this_offset = f.readInt();
                                
                                // The table stores trimmed words, so the request is compared after
                                // trimming.
                                if(word.equals(the_word))
                                {
                                    found = true;
                                    offset = this_offset;
                                }
                            }
                            
                            if(found)
                            {
                                System.out.println("seeking to word at " + offset);

                                // The stored offset points at the first (id, rating) pair, not at
                                // the 50-byte word field.
                                f.seek(offset);

                                try
                                {
                                    // If the reference list lies near the end of the file,
                                    // readFully hits the end before filling the buffer. The
                                    // EOFException is logged and decoding goes ahead on the
                                    // buffer.
                                    f.readFully(buffer);


                                }
                                catch(EOFException ex)
                                {
                                    System.out.println("caught end of file exception");
                                }
                                
                                f.close();

                                boolean finished = false;
                                int pos = 0;
                                // At most buffer_size - 1 pairs are decoded, even if no terminator
                                // is found.
                                for(j = 0; (j < (buffer_size - 1)) && !finished; j++)
                                {
                                    // The bytes are reassembled big-endian, matching how
                                    // RandomAccessFile.writeInt and writeFloat stored them.
                                    int id = ((buffer[pos++] & 0xFF) << 24) +
                                        ((buffer[pos++] & 0xFF) << 16) +
                                        ((buffer[pos++] & 0xFF) << 8) +
                                        ((buffer[pos++] & 0xFF) << 0);

                                    int rating_bits = ((buffer[pos++] & 0xFF) << 24) +
                                        ((buffer[pos++] & 0xFF) << 16) +
                                        ((buffer[pos++] & 0xFF) << 8) +
                                        ((buffer[pos++] & 0xFF) << 0);

                                    // The rating is decoded, but only the id is sent to the
                                    // client.
                                    float rating = Float.intBitsToFloat(rating_bits);

                                    if(id == 0)
                                    {
                                        finished = true;
                                    }
                                    else
                                    {
                                        // The ids collect in the BufferedOutputStream until the
                                        // flush below.
                                        output.writeInt(id);
                                    }
                                }
                            }
                            else
                            {
                                f.close();
                            }
                        }
                        catch(Exception ex)
                        {
                            // A failure while looking up one word is logged and the file is
                            // closed; the client still receives the terminating 0, and the
                            // connection stays open.
                            System.out.println("got exception " + ex);
                            ex.printStackTrace();
                            if(f != null) try { f.close(); } catch(IOException ex2) { }
                        }
                    }
                    
                    // all done writing results
                    output.writeInt(0);   
                    // The flush is needed because output is buffered; without it the client would
                    // wait for the reply.
                    output.flush();
                    
                    System.out.println("rows = " + (j - 1));
                    long t2 = System.currentTimeMillis();
                    System.out.println("retrieve rows took " + (t2 - t1) + "ms");
                    
                }
            }
            catch(Exception ex)
            {
                // Reaching this point means the connection ended or failed, including a normal
                // client disconnect.
                System.out.println("got exception " + ex);
                ex.printStackTrace();
                // the client's socket closes with the server socket
                if(socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch(Exception ex1)
                    {
                    }
                }
                // The server socket is closed so the next iteration can bind port 4000 again.
                if(server_socket != null && !server_socket.isClosed())
                {
                    try
                    {
                        server_socket.close();
                    }
                    catch(Exception ex1) 
                    {
                        ex1.printStackTrace();
                    }
                }
                System.out.println("will re-bind to port 4000");
            }
        }
    }
    
    public void run()
    {
        // receive new word references over UDP
        while(true)
        {
            try
            {
                // A new socket is bound on each pass of the outer loop, including after an
                // exception.
                DatagramSocket receiver = new DatagramSocket(4001);

                // Packet layout, all big-endian: a 50-byte word, a 4-byte url id and 4 rating
                // bytes.
                byte[] data = new byte[58];
                DatagramPacket packet = new DatagramPacket(data, data.length);

                while(true)
                {
                    receiver.receive(packet);

                    // The untrimmed word is kept for the reference and the delta file; the trimmed
                    // word is used only for hashing.
                    String word = new String(data, 0, 50);

                    int url_id = ((data[50] & 0xFF) << 24) +
                        ((data[51] & 0xFF) << 16) +
                        ((data[52] & 0xFF) << 8) +
                        ((data[53] & 0xFF) << 0);

                    // The rating bytes are assembled as an int and passed to WordReference as they
                    // are.
                    int rating = ((data[54] & 0xFF) << 24) +
                        ((data[55] & 0xFF) << 16) +
                        ((data[56] & 0xFF) << 8) +
                        ((data[57] & 0xFF) << 0);

                    // this is the formula used to hash words
                    String trimmed_word = word.trim();

                    int hash = (trimmed_word.hashCode() % 1000);

                    hash = (hash + 1000) % 1000; // have to make sure it's always positive

                    Integer hash_key = new Integer(hash);

                    // The Vector for a bucket is created on the first reference that hashes to it.
                    Vector delta = (Vector)tbds.get(hash_key);

                    if(delta == null)
                    {
                        delta = new Vector();
                        tbds.put(hash_key, delta);
                    }

                    WordReference reference = new WordReference(word, url_id, rating);

                    delta.add(reference);
                    
                    // Once 50 references have collected for a bucket, the whole batch is appended
                    // to disk.
                    if(delta.size() >= max_tbd)
                    {
                        // append all deltas to file
                        String filename = "/disc_index/deltas/"+hash+".delta";
                        
                        FileOutputStream fos = null;
                        try
                        {
                            // Append mode lets successive batches build up in the same delta file.
                            fos = new FileOutputStream(filename, true);
                            DataOutputStream dos = new DataOutputStream(fos);
                            
                            for(int i = 0; i < delta.size(); i++)
                            {
                                WordReference the_ref = (WordReference)delta.elementAt(i);
                                // Each delta record is the word written with writeBytes (the low
                                // byte of each char), then a 4-byte id and a 4-byte float rating.
                                dos.writeBytes(the_ref.word);
                                dos.writeInt(the_ref.url_id);
                                dos.writeFloat(the_ref.rating);
                            }
                            
                            fos.close();
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                            if(fos != null) try { fos.close(); } catch(IOException ex2) { }
                        }
                        
                        // The batch is cleared after the append attempt, whether or not the append
                        // succeeded.
                        delta.clear();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any failure, including a failed bind, is logged, and the outer loop binds a new
                // socket.
                System.out.println("exception: " + ex);
                System.out.flush();
                ex.printStackTrace();
                System.out.println("will re-bind to port 4001");
                System.out.flush();
            }
        }
    }
    
}
