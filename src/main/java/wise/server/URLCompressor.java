package wise.server;

// class that compresses a url into an ascii string by compressing
// the commonly occurring substrings into single bytes above 0x80

public class URLCompressor {
	
	
	// if an update changes this, then we will need to make a
	// compatible update for all existing compressed data
	protected final static String[] dict = {"http://www.",
	"http://", ".com/", "/../", ".com", ".net", ".org", "net", "org", "com/", ".co", "../", "/..", "com", "s/", "om/", "co", ".c", ".ht", "om", "./", "/.", "..", "m/", "on", "ti", "ht", "es", ".h", "ar", "in", "er", "ri", "tion", "ic", "s.", "ric", "ion", ".htm", "s.co", "al", "st", "an", "en", "htm", "b.com/", "io", "th"};
	
	
	public static String compress(String url) {
		String comp = url;
		for(int i=0;i<dict.length;i++) {
			String word = dict[i];
			boolean done = false;
			while(!done) {
				int in = comp.indexOf(word);
				if(in > -1) {
					// Codes are above 0x7F, so no ASCII dict entry can match them again, and each
					// pass shortens the string, so the loop ends.
					comp =comp.substring(0, in) + ((char)(i+128)) + comp.substring(in+word.length(), comp.length());
					continue;
				}//if
				done = true;
			}//while
		}//for
		return comp;
	}
	
	
	// decompress a string
	public static String decompress(String url) {
		StringBuffer uncomp = new StringBuffer();
		for(int i=0;i<url.length();i++) {
			char c = url.charAt(i);
			int j = (c&0xff) - 128;
			if((j>=0) && (j < dict.length))
				uncomp.append(dict[j]);
			else
				uncomp.append(c);
		}//for
		return uncomp.toString();
	}
}//class URLCompressor
