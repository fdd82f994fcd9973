/*
 * Runs forever on its own thread, rebuilding 1000 on-disk search index buckets one at a time from
 * the delta files that accumulate for each bucket. A bucket's delta is read into a map from word
 * to a map of url id to rating. That map is merged with the bucket's existing index, where the old
 * ratings are added onto the new ones. The result is written to a temporary file, which then
 * replaces the index. Each bucket is processed only outside weekday working hours and only once
 * its delta passes a size threshold. The word map is the state that carries data between the read,
 * merge and write steps.
 */
package wise.server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import wise.SmallWordRef;

/**
 * Generates search indexes from deltas.
 */
public class IndexGenerator implements Runnable{
    static final int BUFFER_SIZE = 500000;
    /**
     * Sleep after a bucket has been rebuilt: 60,000 ms, one minute.
     */
    static final long GENERATOR_PAUSE = 1000*60;
    /**
     * Sleep after a bucket is skipped because its delta is absent or too small: one second.
     */
    static final long WAIT_PAUSE = 1000;
    /**
     * A delta must exceed 1,000,000 bytes before its bucket is rebuilt.
     */
    static final long MIN_DELTA = 1000000;
    /**
     * The size is 58 × 500,000, so a full read holds exactly 500,000 records of 58 bytes and ends
     * on a record boundary.
     */
    byte []buffer = new byte[29000000];

    /**
     * Starts the generator thread at once, so constructing the object is all that is needed to
     * begin indexing.
     */
    public IndexGenerator(){
        System.out.println("about to start index generator thread");
        Thread t = new Thread(this);
        t.start();
    }
    public void run(){
        // Reused across buckets; filled from one delta and cleared before the next bucket and once
        // that bucket's index is written.
        Hashtable words = new Hashtable();
        // Holds one fixed 50-byte word field read from the old index.
        byte[] word_buffer = new byte[50];
        
        while(true){
        for(int hash=0;hash<1000;hash++){

            // Blocks here before every bucket, so a rebuild that is in progress can run past 8am,
            // but the next bucket cannot start then.
            waitUntilAfterHours();

            System.out.println("generating hash index "+hash);
            long t1 = System.currentTimeMillis();
            // words left by a bucket that failed are not merged into this one
            words.clear();
            RandomAccessFile delta = null;
            RandomAccessFile newIndex = null;
            try {
                File deltaFile = new File("/disc_index/deltas/"+hash+".delta");
                if(deltaFile.exists()&&deltaFile.length()>MIN_DELTA){

                    delta = new RandomAccessFile(deltaFile,"r");
                    boolean finished = false;
                    int elements = 0;
                    while(!finished){

                        // Lets other threads run between reads of large chunks.
                        Thread.currentThread().yield();

                        int bytes_read = 0;
                        try {
                            bytes_read = delta.read(buffer);
                        } catch (EOFException ex){
                            System.out.println("eof exception");
                            finished = true;
                        }
                        // A read returning -1 or 0 ends the delta loop.
                        if(bytes_read>0){
                            //each record: 50 byte word, 4 byte url id, 4 byte rating
                            for(int i=0;i<bytes_read;i+=58){
                                // Uses the platform default charset, and the trailing spaces that
                                // pad the word are trimmed next.
                                String word = new String(buffer,i,50);
                                //now trim trailing white space from word
                                word = word.trim();

                                // Assembles a big-endian int; masking with 0xFF stops sign
                                // extension of bytes at or above 0x80.
                                int url_id = ((buffer[i+50]&0xFF)<<24)+((buffer[i+51]&0xFF)<<16)
                                    +((buffer[i+52]&0xFF)<<8)+(buffer[i+53]&0xFF);
                                int rating_int = ((buffer[i+54]&0xFF)<<24)+((buffer[i+55]&0xFF)<<16)
                                    +((buffer[i+56]&0xFF)<<8)+(buffer[i+57]&0xFF);
                                // The rating is stored as the raw bits of a float.
                                float rating = Float.intBitsToFloat(rating_int);

                                Hashtable index =(Hashtable)words.get(word);
                                if(index==null){
                                    index = new Hashtable();
                                    words.put(word,index);
                                }
                                Integer URL_ID = new Integer(url_id);
                                // A repeated word and url id pair within one delta keeps only the
                                // last rating read.
                                index.put(URL_ID,new Float(rating));
                                elements++;
                            }
                        } else finished = true;
                    }
                    delta.close();
                    System.out.println("words in delta = "+words.size());
                    System.out.println("total elements in delta = "+elements);

                    // The delta is removed once it is loaded, so fresh records for this bucket
                    // start a new delta.
                    deltaFile.delete();


                    File indexFile = new File("/disc_index/index/"+hash+".index");
                    File newIndexFile = new File("/disc_index/index/"+hash+".new_index");

                    newIndex = new RandomAccessFile(newIndexFile,"rw");

                    // The running byte position in the new file. It is used to record where each
                    // word's refs begin, and it ends as the start of the word index.
                    long new_offset = 0; //offset in words section so far, goes on to be offset for word index

                    Hashtable offsets = new Hashtable();

                    //reserve 4 bytes for int offset of word index
                    newIndex.writeInt(0);
                    new_offset+=4;


                    if(indexFile.exists()){
                        RandomAccessFile oldIndex = null;
                        try {
                            oldIndex = new RandomAccessFile(indexFile,"r");
                            // the words end where the word index begins, at the header's offset
                            long len = oldIndex.readInt();
                            // Stops before the word index; if the next 4 bytes reach that offset,
                            // no full word entry remains.
                            while(oldIndex.getFilePointer()+4<len){
                                Thread.currentThread().yield();

                                oldIndex.readFully(word_buffer);
                                //create and trim word
                                String word = new String(word_buffer);
                                word = word.trim();

                                // Removing the word leaves only words new to this bucket in the
                                // map for the second pass below.
                                Hashtable index = (Hashtable)words.remove(word);


                                if(index==null){
                                    index = new Hashtable();
                                }
                                boolean finished_word = false;
                                while(!finished_word){
                                    int url_id = oldIndex.readInt();
                                    Integer URL_ID = new Integer(url_id);
                                    float rating = oldIndex.readFloat();
                                    // An entry with url id 0 ends a word's refs, so 0 cannot serve
                                    // as a real url id.
                                    if(url_id==0){ //end of word marker
                                        finished_word = true;
                                    }
                                    else {
                                        Float RATING = (Float)index.get(URL_ID);
                                        if(RATING==null)RATING=new Float(0);
                                        // Merging adds the old rating to the delta's rating. For
                                        // example, 0.5 in the delta plus 1.25 in the old index
                                        // gives 1.75.
                                        RATING = new Float(RATING.floatValue()+rating);
                                        index.put(URL_ID,RATING);
                                    }
                                }

                                //sort the word refs
                                TreeSet sorted = new TreeSet();
                                Enumeration keys=index.keys();
                                while(keys.hasMoreElements()){
                                    Integer URL_ID = (Integer)keys.nextElement();
                                    // Removing each entry as it is copied empties the inner map,
                                    // so its entries can be freed while the file is written.
                                    Float RATING = (Float)index.remove(URL_ID);
                                    SmallWordRef r = new SmallWordRef(URL_ID,RATING);
                                    sorted.add(r);
                                }
                                index = null;


                                // The word is padded to the fixed 50-byte field, and writeBytes
                                // keeps only the low byte of each char.
                                newIndex.writeBytes(padWord(word));
                                new_offset+=50;

                                // The offset points just past the 50-byte word, at the word's
                                // first ref. For the first word that is 4 + 50 = 54.
                                offsets.put(word,new Long(new_offset));

                                //write them out
                                Iterator it = sorted.iterator();
                                while(it.hasNext()){
                                    SmallWordRef r = (SmallWordRef)it.next();
                                    newIndex.writeInt(r.url_id);
                                    newIndex.writeFloat(r.rating);
                                    new_offset+=8;
                                }
                                //end of word marker
                                newIndex.writeInt(0);
                                newIndex.writeFloat(0f);
                                // The terminator takes 8 bytes, the same as a ref.
                                new_offset+=8;

                            }
                        } catch (EOFException ex){
                            System.out.println("eof exception!");
                        } finally {
                            if(oldIndex != null) oldIndex.close();
                        }
                    }


                    //add new words to index
                    Enumeration new_words = words.keys();
                    // Writes words found only in the delta, in the same layout as the merge loop
                    // above.
                    while(new_words.hasMoreElements()){

                        Thread.currentThread().yield();

                        String word = (String)new_words.nextElement();
                        Hashtable index =(Hashtable)words.get(word);

                        TreeSet sorted = new TreeSet();
                        Enumeration keys=index.keys();
                        while(keys.hasMoreElements()){
                            Integer URL_ID = (Integer)keys.nextElement();
                            Float RATING = (Float)index.remove(URL_ID);
                            SmallWordRef r = new SmallWordRef(URL_ID,RATING);
                            sorted.add(r);
                        }
                        index = null;


                        newIndex.writeBytes(padWord(word));
                        new_offset+=50;

                        offsets.put(word,new Long(new_offset));

                        //write them out
                        Iterator it = sorted.iterator();
                        while(it.hasNext()){
                            SmallWordRef r = (SmallWordRef)it.next();
                            newIndex.writeInt(r.url_id);
                            newIndex.writeFloat(r.rating);
                            new_offset+=8;
                        }
                        //end of word marker
                        newIndex.writeInt(0);
                        newIndex.writeFloat(0f);
                        new_offset+=8;

                    }

                    //write out index
                    long word_index_offset = new_offset;
                    System.out.println("about to write out index for "+offsets.size()+"words");
                    Enumeration keys=offsets.keys();
                    // Each entry is a modified-UTF word followed by its int offset. Entries come
                    // out in Hashtable order, not sorted.
                    while(keys.hasMoreElements()){
                        String word = (String)keys.nextElement();
                        Long offset = (Long)offsets.get(word);
                        newIndex.writeUTF(word);
                        newIndex.writeInt(offset.intValue());
                    }
                    System.out.println("size of word index = "+(newIndex.getFilePointer()-word_index_offset));

                    // Goes back to the reserved header and stores where the word index starts.
                    newIndex.seek(0);
                    newIndex.writeInt((int)word_index_offset);

                    newIndex.close();
                    words.clear();

                    System.out.println("about to remove old index file");
                    // The old index is deleted before the rename, and renameTo's result is only
                    // logged.
                    if(indexFile.exists())indexFile.delete();
                    boolean moved = newIndexFile.renameTo(indexFile);
                    System.out.println("moved = "+moved);

                    long t2 = System.currentTimeMillis();
                    System.out.println("time to generate hash index = "+((t2-t1)/(1000))+"s");

                    try {
                        Thread.currentThread().sleep(GENERATOR_PAUSE);
                    } catch (InterruptedException ex){
                        System.out.println("sleep exception:");
                        ex.printStackTrace();
                    }

                } else {

                    try {
                        Thread.currentThread().sleep(WAIT_PAUSE);
                    } catch (InterruptedException ex){
                        System.out.println("sleep exception:");
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex){
                System.out.println("exception at end = "+ex);
                ex.printStackTrace();
                // the files of a failed bucket are closed
                try {
                    if(delta != null) delta.close();
                    if(newIndex != null) newIndex.close();
                } catch (IOException ex2){
                }
            }
        }
        }

    }

    /**
     * Checks current time and returns outside 8am-7pm on weekdays,
     * or at any time at the weekend
     *
     */
    public static void waitUntilAfterHours(){

        Calendar now = new GregorianCalendar();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Blocks while the hour is 8 through 18 on a weekday. For example, Tuesday at 18:59 keeps
        // waiting, while 19:00, or any time on Saturday, returns.
        while(hour>=8&&hour<19&&day!=Calendar.SATURDAY&&day!=Calendar.SUNDAY){
            try {
                // Rechecks the clock once a minute.
                Thread.sleep(1000*60);
            } catch (InterruptedException ex){}
            now = new GregorianCalendar();
            hour = now.get(Calendar.HOUR_OF_DAY);
            day = now.get(Calendar.DAY_OF_WEEK);
        }
    }


    /**
     * Pads word with spaces to 50 characters
     *
     */
    public static String padWord(String word){
        String result = word;
        // Words of 50 or more characters are returned unchanged.
        while(result.length()<50){
            result = result+" ";
        }
        return result;
    }
}
