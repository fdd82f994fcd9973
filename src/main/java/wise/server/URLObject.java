package wise.server;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;

public class URLObject implements Serializable {
	
	public int url_id;
	public String url;
	public Date last_checked;
	public int checksum;
	public String title;
	
	
	// constructor
	public URLObject(String url) {
		this.url_id = 0;
		this.url = "";
		this.last_checked = null;
		this.checksum = -1;
		this.title = "";
		this.url = url;
	}
	
	
	// constructor
	public URLObject(String url, int checksum) {
		this.url_id = 0;
		this.url = "";
		this.last_checked = null;
		this.checksum = -1;
		this.title = "";
		this.url = url;
		this.checksum = checksum;
	}
	
	
	// constructer to read object from a random access file
	public URLObject(RandomAccessFile f) throws Exception {
		this.url_id = 0;
		this.url = "";
		this.last_checked = null;
		this.checksum = -1;
		this.title = "";
		
		// each record is 150 bytes url + 150 bytes title + 8 bytes date + 4 bytes checksum
		url_id = (int)(f.getFilePointer() / DiscIndex.RECORD_SIZE);
		
		
		// read the fields in the order write() writes them
		byte[] buffer = new byte[DiscIndex.STRING_LENGTH];
		f.readFully(buffer);
		int i=0;
		url = "";
		char[] chars = new char[DiscIndex.STRING_LENGTH];
		// The url ends at the first zero byte that write() padded with; codes 128..175 are
		// negative bytes, hence the 0xFF mask.
		while((i < buffer.length) && ((buffer[i] & 0xFF) != 0)) {
			// A negative byte sign-extends, e.g. 0x80 becomes 0xFF80, which decompress still maps
			// because it masks the low byte.
			chars[i] = (char)buffer[i++];
		}//while
		url = new String(chars, 0, i);
		url = URLCompressor.decompress(url);
		f.readFully(buffer);
		// write() pads the title with spaces, so trim restores it.
		title = (new String(buffer)).trim();
		
		// A stored 0 comes back as a Date at time zero, not as null.
		last_checked = new Date(f.readLong());
		
		checksum = f.readInt();
		
	}//constructer
	
	
	
	// write the object to a random access file
	public void write(RandomAccessFile f) throws Exception {
		// write URL
		String new_url = URLCompressor.compress(url);
		// Truncation happens after compression, so a cut can fall inside the compressed form.
		if(new_url.length() > DiscIndex.STRING_LENGTH)
			new_url = new_url.substring(0, DiscIndex.STRING_LENGTH);
		while(new_url.length() < DiscIndex.STRING_LENGTH)
			new_url = new_url + '\0';
		
		// write title
		String new_title = this.title;
		if(new_title.length() > DiscIndex.STRING_LENGTH)
			new_title = new_title.substring(0, DiscIndex.STRING_LENGTH);
		while(new_title.length() < DiscIndex.STRING_LENGTH)
			new_title = new_title + " ";
			
		// writeBytes keeps only the low byte of each char, which still holds codes 128..175.
		f.writeBytes(new_url);
		f.writeBytes(new_title);
		long t = 0;
		if(last_checked != null)
			t = last_checked.getTime();
		f.writeLong(t);
		f.writeInt(checksum);
	}//write
	
	
	
	
	public String toString() {
		return(url + " : " + last_checked + " : " + checksum + " : " + title);
	}
	
	
	public String output() {
		return(url_id + " " + checksum + " " + url);
	}
	
	
}//class URLObject
