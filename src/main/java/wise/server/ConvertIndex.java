/*
 * Rewrites each of the 1000 bucket files, numbered 0 to 999, from an old flat layout into a new
 * layout that ends with a word lookup table. For each bucket it streams the old file one word at a
 * time and sums the ratings of repeated URL ids for that word. It then orders the merged
 * references through a TreeSet of SmallWordRef and writes them to a temporary file. The
 * word-to-offset table is appended after all the words, and its start position is patched into the
 * 4-byte header last, so the header holds a real value only once the whole bucket is written. The
 * old file is then deleted and the temporary file renamed into its place.
 */
package wise.server;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import wise.SmallWordRef;

public class ConvertIndex
{
    static final int BUFFER_SIZE = 500000;
    
    byte[] buffer = new byte[29 * 1000000];
    
    public static void main(String[] args)
    {
        
        // Both layouts store each word as a fixed 50-byte field, and this buffer is reused for
        // every word read.
        byte[] word_buffer = new byte[50];
        
        
        
        // Buckets 0 to 999 are the same range the readers in this package get from (1000 +
        // hashCode % 1000) % 1000; a bucket with no old file is skipped.
        for(int hash = 0; hash < 1000; hash++)
        {
            System.out.println("converting hash index " + hash);
            long t1 = System.currentTimeMillis();
            try
            {
                final File old_file = new File("/disc_index/old_index/"+hash+".index");
                
                if(old_file.exists())
                {
                    try
                    {
                        // Maps each trimmed word to the file position of its first reference in
                        // the new file; the whole map is written out as the lookup table after the
                        // last word.
                        Hashtable offsets = new Hashtable();
                        
                        // Output goes to a .new_index file and replaces the .index file only after
                        // the bucket has been converted completely.
                        File new_file = new File("/disc_index/index/"+hash+".new_index");
                        File index_file = new File("/disc_index/index/"+hash+".index");
                        RandomAccessFile out = new RandomAccessFile(new_file, "rw");
                        long new_offset = 0;
                        
                        final RandomAccessFile in = new RandomAccessFile(old_file,"r");
                        
                        final long len = in.length();

                        // A placeholder header of 0 is written here; it is overwritten at the end
                        // with the start of the word table.
                        out.writeInt(0);
                        new_offset += 4;

                        // Each old record is a 50-byte word followed by 8-byte (int id, float
                        // rating) pairs and ends with a pair whose id is 0; the loop continues
                        // while more than 4 bytes remain.
                        while(in.getFilePointer() + 4 < len)
                        {
                            in.readFully(word_buffer);
                            String word = new String(word_buffer);
                            String trimmed_word = word.trim();
                            

                            Hashtable index = new Hashtable();
                                                        
                            boolean finished_word = false;
                            
                            while(!finished_word)
                            {
                                int url_id = in.readInt();
                                Integer url_key = new Integer(url_id);
                                
                                float rating = in.readFloat();

                                // The rating of the terminating pair has already been read, so the
                                // stream now sits at the next word.
                                if(url_id == 0)
                                {
                                    finished_word = true;
                                }
                                else
                                {
                                    // Repeated ids are merged by summing their ratings, so id 7
                                    // seen with 0.5 and again with 0.25 becomes a single reference
                                    // rated 0.75.
                                    Float rating_sum = (Float)index.get(url_key);
                                    if(rating_sum == null)
                                        rating_sum = new Float(0);
                                    rating_sum = new Float(rating_sum.floatValue() + rating);
                                    
                                    index.put(url_key, rating_sum);                                
                                }
                            }
                        
                            // The TreeSet orders references by SmallWordRef's own comparison, and
                            // each entry is removed from the hashtable as it moves across.
                            TreeSet sorted = new TreeSet();
                            Enumeration keys = index.keys();
                            while(keys.hasMoreElements())
                            {
                                Integer url_key = (Integer)keys.nextElement();
                                Float rating_sum = (Float)index.remove(url_key);
                                SmallWordRef ref = new SmallWordRef(url_key, rating_sum);
                                sorted.add(ref);
                            }
                            index = null;
                            
                            // The untrimmed word is written back so the field stays 50 bytes, and
                            // the recorded offset is taken after it, pointing straight at the
                            // first pair. For example, the first word fills bytes 4 to 53 and gets
                            // offset 54; with two references and the terminator, the next word
                            // starts at 78 and gets offset 128.
                            out.writeBytes(word);
                            new_offset += 50;
                            offsets.put(trimmed_word, new Long(new_offset));

                            Iterator iterator = sorted.iterator();
                            while(iterator.hasNext())
                            {
                                SmallWordRef ref = (SmallWordRef)iterator.next();
                                
                                out.writeInt(ref.url_id);
                                out.writeFloat(ref.rating);
                                new_offset += 8;
                            }
                            // This zero pair is the terminator that lookups stop on.
                            out.writeInt(0);
                            out.writeFloat((float)0.0);
                            new_offset += 8;
                        }
                        
                        // The word table begins immediately after the last word's reference list.
                        long word_index_offset = new_offset;
                        
                        System.out.println("about to write out index for " + offsets.size() + "words");

                        // Each table entry is writeUTF of the word (a 2-byte length plus modified
                        // UTF-8) followed by a 4-byte offset. The order is hashtable order, so
                        // readers must scan the table linearly.
                        Enumeration keys = offsets.keys();
                        while(keys.hasMoreElements())
                        {
                            String word = (String)keys.nextElement();
                            Long offset = (Long)offsets.get(word);
                            
                            out.writeUTF(word);
                            out.writeInt((int)offset.longValue());
                        }
                        
                        System.out.println("size of word index = " + (out.getFilePointer() - word_index_offset));
                        
                        // The header is patched last. This offset and the offsets in the table are
                        // stored as 4-byte ints.
                        out.seek(0);
                        out.writeInt((int)word_index_offset);
                        
                        in.close();
                        out.close();
                        
                        System.out.println("about to remove old index file");
                        // The old file is deleted before the rename, and the result of renameTo is
                        // only printed.
                        if(old_file.exists()) old_file.delete();
                        boolean moved = new_file.renameTo(index_file);
                        System.out.println("moved = " + moved);
                        long t2 = System.currentTimeMillis();
                        System.out.println("time to convert hash index = " + ((t2-t1)/1000) + "s");
                    }
                    catch(EOFException ex)
                    {
                        // An EOFException abandons this bucket: the old file is not deleted, no
                        // rename happens, and the loop moves on to the next bucket.
                        System.out.println("exception = " + ex);
                        ex.printStackTrace();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any other exception is also only logged, and the loop carries on with the next
                // bucket.
                System.out.println("exception at end = " + ex);
                ex.printStackTrace();
            }
        
        }
    }
}
