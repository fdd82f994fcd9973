package wise;

import java.io.Serializable;

/**
 * reference to a word that has been found in a web page.  It includes both the
 * URL (i.e. web address) in which it was found and a rating which is a
 * function of how significant the reference is to the page.  This is used
 * for ranking the order in which the pages appear in the search results.
 * @see PageProcessor
 */
public class WordReference implements Serializable, Comparable {
	public String url;
	public float rating;
	/**
	 * -1 marks an id that is not set. Only the id-taking constructors fill it.
	 */
	public int url_id=-1;
	public int word_id=-1;
	public String word = "";
	
	/**
	 * inserts a line contained in the search engine's database in to the data 
	 * structure format expected, e.g. "10:http://www.site.example".  If the
	 * rating cannot be parsed the stack trace is printed and the url is left unset.
	 * @param line <B>String</B> the string to be converted
	 */
	public WordReference(String line){
		int i = line.indexOf(':');
		try{
			this.rating = Integer.parseInt(line.substring(0,i));
			this.url = line.substring(i+1,line.length());
		}
		catch(NumberFormatException ex){
			ex.printStackTrace();
		}
	}		
	
	/**
	 * constructs a new WordReference object
	 * @param the_url <B>String</B> page's URL in which the reference was found
	 * @param the_rating <B>float</B> rating of how important the reference is to the page
	 */
	public WordReference(String the_url, float the_rating){
		this.url = the_url;
		this.rating = the_rating;   		
	}
	
	/**
	 * constructs a new WordReference object
	 * @param word_id_in <B>int</B> the id of the word in the database
	 * @param url_id_in <B>int</B> the id of the url in the database
	 * @param rating_in <B>float</B> rating of how important the reference is to the page
	 */
	public WordReference(int word_id_in, int url_id_in, float rating_in){
		this.word_id = word_id_in;
		this.url_id = url_id_in;
		this.rating = rating_in;   		
	}
	
	/**
	 * constructs a new WordReference object
	 * @param word_in <B>String</B> word reference
	 * @param url_id_in <B>int</B> the id of the url in the database
	 * @param rating_in <B>float</B> rating of how important the reference is to the page
	 */
	public WordReference(String word_in, int url_id_in, float rating_in){
		this.word = word_in;
		this.url_id = url_id_in;
		this.rating = rating_in;   		
	}
	
	/**
	 * constructs a new WordReference object
	 * @param url_id_in <B>int</B> the id of the url in the database
	 * @param rating_in <B>float</B> rating of how important the reference is to the page
	 */
	public WordReference(int url_id_in, float rating_in){
		this.url_id = url_id_in;
		this.rating = rating_in;   		
	}
	
    /**
     * Sorts highest rating first. Ties compare url, so both objects need a url, and the id-based
     * constructors leave it null.
     */
    public int compareTo(Object o) {
		float rating_b = ((WordReference) o).rating;
		if (this.rating < rating_b)
		    return 1;
		else if (this.rating == rating_b)
		    return this.url.compareTo(((WordReference) o).url);
		else
		    return -1;
	}
	
	/**
	 * casts rating back to an int and returns e.g. "10:http://www.site.example"
	 */
	public String toString(){
		// The rating is truncated toward zero, so 12.9 prints as "12:..." and reads back through
		// the String constructor as 12.
		return ""+(int)rating+":"+url;
	}
}
