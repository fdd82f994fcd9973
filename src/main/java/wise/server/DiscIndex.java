/*
 * Gives random access to fixed 312-byte URL records in one master file, with record n starting at
 * byte n × 312. A single shared instance is created lazily by getDiscIndex. Every seek followed by
 * a read or write holds the lock on the RandomAccessFile, so one thread cannot move the file
 * position under another.
 */
package wise.server;

import java.io.RandomAccessFile;
import java.util.Vector;

public class DiscIndex
{
    public static final String INDEX_FILENAME = "/disc_index/urls/master.dat";
    
    RandomAccessFile file = null;
    
    public static DiscIndex disc_index = null;
    
    public static final int RECORD_SIZE = 312;
    
    public final static int STRING_LENGTH = 150;
    
    public DiscIndex() throws Exception
    {
        // Mode "rws" makes each write update the file's content and metadata synchronously on the
        // storage device.
        file = new RandomAccessFile(INDEX_FILENAME, "rws");
    }
        
    public static DiscIndex getDiscIndex() throws Exception
    {
        if(disc_index == null)
        {
            disc_index = new DiscIndex();
        }
        
        return disc_index;
    }
    
    public URLObject getRecord(int url_id) throws Exception
    {
        URLObject record = null;
        
        synchronized(file)
        {
            // The multiply is done in long: id 10,000,000 × 312 = 3,120,000,000, which exceeds the
            // int range. An id whose position is at or past the end of the file returns null.
            long pos = (url_id * (long)RECORD_SIZE);

            if(pos < file.length())
            {
                file.seek(pos);

                record = new URLObject(file);
            }
        }
        
        return record;
    }
    
    public Vector getRecords(int url_id, int num_records) throws Exception
    {
        Vector records = new Vector();
        
        synchronized(file)
        {
            long pos = (url_id * (long)RECORD_SIZE);

            if(pos < file.length())
            {
                file.seek(pos);

                // Reads num_records consecutive records, starting at url_id, while holding the
                // lock.
                for(int i = 0; i < num_records; i++)
                {
                    records.add(new URLObject(file));
                }
            }
        }
        
        return records;
    }
    
    public void putRecord(URLObject record, int url_id) throws Exception
    {
        // Writing at a position past the current end extends the file.
        long pos = (url_id * (long)RECORD_SIZE);
        
        synchronized(file)
        {
            file.seek(pos);

            record.write(file);         
        }
    }
    
    public void finalize() throws Throwable
    {
        file.close();
    }
    
    public int size() throws Exception
    {
        // Counts only whole records; any partial trailing bytes are dropped by the integer
        // division.
        return (int)(file.length() / RECORD_SIZE);
    }
}
