package wise;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Turns loaded pages into word references and titles, held in static queues until packageResults
 * posts them to the search server.
 */
public class PageProcessor{
	
	final static String punct=" ,.;:!?\"'/()-&%£$*+=#~@\\";
	final static String alpha="0123456789abcdefghijklmnopqrstuvwyxz";
	public static String NUSEARCH_URL = "http://www.search.example:9080";
	static int buffer_size=25000;
	static byte bs[] = new byte [buffer_size*8];
		
	//rating for links from other sites
	public static float AHREF_RATING=10;

	public static float SAME_HOST=0.1f;
	//length of text body
	public static float NORMAL_LENGTH=10000;

	//title tag contents 
	public static float NORMAL_TITLE=200;
	public static float TITLE_RATING=50;

	//meta contents tag
	public static float NORMAL_CONTENTS=200;
	public static float CONTENTS_RATING=20;

	//meta description tag
	public static float NORMAL_DESCRIPTION=200;
	public static float DESCRIPTION_RATING=20;
	
	//meta keywords tag
	public static float NORMAL_KEYWORDS=200;
	public static float KEYWORDS_RATING=20;
	
	public static int MAX_PENDING = 10000;
	
	/*** commonly ignored words */
	public static Vector common_words=null;
		  	
	public static Hashtable pending_references = new Hashtable();
		
	protected static Vector pending_titles = new Vector();
	
	/**
	 * Builds the stop-word list. Contains() on this Vector scans every entry, so each lookup costs
	 * one comparison per word listed.
	 */
	protected static void initialiseCommonWords(){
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
	 * Only pages whose checksum differs from the previously loaded one are indexed, so an
	 * unchanged page queues no references and no title.
	 */
	public static void process(PageObject the_page){
		if(common_words == null) initialiseCommonWords();
		//if the body has changed from what was loaded previously
		if(the_page.old_checksum != the_page.checksum){
			extractURLs(the_page);
			indexWords(the_page);
			// The page itself is queued, and its title is read from the body only when
			// packageResults runs.
			pending_titles.addElement(the_page);
		}
	}
	
	/**
	 * Each anchor's link text is scored against the target URL, not against the page holding the
	 * link, with each word weighted AHREF_RATING.
	 */
	protected static void extractURLs(PageObject the_page){
		Vector urls = new Vector();
		String base = the_page.getBase();
		String host = the_page.getHost();
		//looks for all href tags and extract the url in them
		Vector ahrefs = the_page.findTags("a href");
		for(int i=0;i<ahrefs.size();i++){
			//freeing the thread
			Thread.currentThread().yield();
			String target_url, content;
			HTMLTag tag =(HTMLTag)ahrefs.elementAt(i) ;
			String value = tag.value;
			int start = tag.start;
			int finish = tag.finish;
			if(start>0 && finish>start){
				// The value is expected in the form a href="...". The first 8 characters and the
				// closing quote are dropped, so a href="x.html" gives x.html.
				if(value.length()>10){
					target_url = value.substring(8,value.length()-1);
					if(target_url.length()>0){
						int hash_tag;
						//will convert any '..'s to absolute directories
						target_url= PageObject.reduceURL(target_url);
						//relative urls
						if(target_url.indexOf("://")==-1){
							//relative to root
							if(target_url.length()>0 && target_url.charAt(0)=='/'){
								target_url = host + target_url;
							}
							//relative to path
							else{
								target_url = base + target_url;
							}
						}
						if(target_url.indexOf("://")==-1){
							target_url = "http://" + target_url;
						}
						//stripping any #'s
						hash_tag = target_url.indexOf("#");
						// Cutting the fragment makes page#a and page#b count as one target.
						if(hash_tag>-1) target_url = target_url.substring(0,hash_tag);
						if(target_url.length()>0){
							//stripping trailing / from urls
							if(target_url.charAt(target_url.length()-1)=='/'){
								target_url = target_url.substring(0,target_url.length()-1);
							}
							urls.addElement(target_url);				
							//now extracting text within anchor tag
							int x = the_page.body.toLowerCase().indexOf("</a>",tag.finish);
							if(x>tag.finish){
								content = the_page.body.substring(tag.finish,x);
								content = PageObject.removeTags(content);
								content = PageObject.removeNonAlphaNumerics(content);
								//to prevent using too much RAM
								if(content.length()>100){
									content = content.substring(0,100);
								}
								StreamTokenizer st;
								String token;
								try{
									st = new StreamTokenizer(new StringReader(content.toLowerCase()));
									// With default syntax, sval is null for numbers and single
									// symbols, so the null check skips numeric tokens.
									while(st.nextToken()!=st.TT_EOF){
										token = st.sval;
										if(token!=null && token.length()>0 && !common_words.contains(token)){
											addReference(token,target_url,AHREF_RATING);
										}
									}
								}
								catch(IOException ex){
									System.out.println("IOException:");
									ex.printStackTrace();
								}								
							}
						}
					}			
				}
			}
		}
	}


	/**
	 * Scores every body word against the page's own URL. Each occurrence adds NORMAL_LENGTH / body
	 * length, e.g. 2.0 for a 5,000-character body and 0.5 for a 20,000-character one.
	 */
	protected static void indexWords(PageObject the_page){
		char current_char;
		
		String body = the_page.body;
		String url = the_page.url;
		float rating;
		float multiplier = NORMAL_LENGTH/body.length();
		float i;
		
		boolean in_tag=false, in_word=false;
		int start=-1;
		String word;
		Float big_i;
		
		// Words are counted in lower case, so "Java" and "java" share one entry.
		body = body.toLowerCase();
		Hashtable words = new Hashtable();
		for(int n=0;n<body.length();n++){
			//freeing the thread
			Thread.currentThread().yield();
			current_char = body.charAt(n);
			//OUTSIDE AND INSIDE WORD
			if(in_tag){
				if(current_char=='>'){
					in_tag=false;
				}
			}
			else{
				//STARTING TAG INSIDE WORD
				if(current_char=='<'){
					in_tag=true;
					if(in_word){
						in_word=false;
						//ending previous word
						addWord(words,body.substring(start,n),multiplier);
						start = -1;
					}
				}
				//INSIDE WORD
				else if(in_word){
					//ENDING BY PUNCTUATION
					if(punct.indexOf(current_char)>-1){
						//adding word
						in_word=false;
						addWord(words,body.substring(start,n),multiplier);
						start = -1;
					}
				}
				//OUTSIDE WORD
				else{
					if(punct.indexOf(current_char)==-1){
						in_word=true;
						start = n;
					}
				}
			}				
		}
		//word running up to the end of the body
		if(in_word){
			addWord(words,body.substring(start),multiplier);
		}
		
		//adding words in TITLE tag
		String title = PageObject.getTitle(the_page.body);
		// Shorter titles weigh more per word. A 100-character title gives 50*200/100 = 100 per
		// occurrence.
		rating = TITLE_RATING*NORMAL_TITLE/title.length();
		addSpecial(words,title,rating);

		//adding words in META CONTENTS tag
		String meta_contents = the_page.getMetaValue("contents");
		rating = CONTENTS_RATING*NORMAL_CONTENTS/meta_contents.length();
		addSpecial(words,meta_contents,rating);
		
		//adding words in META DESCRIPTION tag
		String meta_description = the_page.getMetaValue("description");
		rating = DESCRIPTION_RATING*NORMAL_DESCRIPTION/meta_description.length();
		addSpecial(words,meta_description,rating);

		//adding words in META KEYWORDS tag
		String meta_keywords = the_page.getMetaValue("keywords");
		rating = KEYWORDS_RATING*NORMAL_KEYWORDS/meta_keywords.length();
		addSpecial(words,meta_keywords,rating);		
		
		//adding words to references
		Enumeration keys = words.keys();
		while(keys.hasMoreElements()){
			word = (String)keys.nextElement();
			big_i = (Float)(words.get(word));
			i = big_i.floatValue();
			addReference(word, url, i);
		}
	}
	
	/**
	 * Splits like the body scan but without tag handling. Every word found gets the given rating
	 * added once per occurrence.
	 */
	protected static void addSpecial(Hashtable words, String content, float rating){
		// counted in lower case, as the body words are
		content = content.toLowerCase();
		boolean in_word=false;
		int start=-1;
		char current_char;
		for(int n=0;n<content.length();n++){
			current_char = content.charAt(n);
			//INSIDE WORD
			if(in_word){
				//ENDING BY PUNCTUATION
				if(punct.indexOf(current_char)>-1 || n == content.length()){
					//adding word
					in_word=false;
					addWord(words,content.substring(start,n),rating);
					start = -1;
				}
			}
			//OUTSIDE WORD
			else {
				if(punct.indexOf(current_char)==-1){
					in_word=true;
					start = n;
				}
			}				
		}
		//word running up to the end of the content
		if(in_word){
			addWord(words,content.substring(start),rating);
		}
	}
	
	/**
	 * only adds words of length > 1 and that is not a "common word", like "an", "the" etc
	 * will increase rating for word if it has already been encountered.
	 * @param words <B>Hashtable</B> containing all the words in the page, will be added to.
	 * @param word_in <B>String</B> word to be added
	 * @param rating <B>float</B> a measure of how important this word reference is to the url
	 */ 
	protected static void addWord(Hashtable words, String word_in, float rating){
		float i=0;
		Float big_i;
		//output buffer
		StringBuffer b = new StringBuffer();
		//only allowing alphanumeric chars NOTE: check that +, -, * or / are not important eg c++
		for(int i2=0;i2<word_in.length();i2++){
			// Characters outside alpha are dropped rather than splitting the word, so "naïve"
			// becomes "nave". The stop-word test then runs on the filtered word.
			if(alpha.indexOf(word_in.charAt(i2))>-1) b.append(word_in.charAt(i2));			
		}
		String word = b.toString();
		if(word.length()>1 && !common_words.contains(word)){
			big_i = (Float)(words.get(word));
			if(big_i != null){
				i = big_i.floatValue();
			}
			//adding new word or adds to current if it already exists
			i+=rating;
			words.put(word,new Float(i));
		}
	}
	
	/**
	 * Words of 50 or more characters and URLs of 255 or more are dropped without notice. Repeated
	 * words are appended as separate WordRefs, not merged.
	 */
	protected static void addReference(String word, String url, float rating){
		if(word.length()<50 && url.length()<255){
			//synchronized lock
			synchronized(pending_references){
				Vector references = (Vector)(pending_references.get(url));
				if(references==null){
					references = new Vector();
					pending_references.put(url,references);
				}
				references.addElement(new WordRef(word,rating));
			}
		}
	}		
		
	/**
	 * sends pending_references and pending_titles to the search engine
	 */
	public static void packageResults(){
		URLConnection my_connection;
		String the_url,the_word;
		Vector references;
		Enumeration keys;
		WordRef the_ref;
		DataOutputStream d = null;
		System.out.println("pending refs = " + pending_references.size());

		try{
			synchronized(pending_references){
				//only send if there is actually some data to be sent
				if(pending_references.size()>0){
					URL server_url = new URL(NUSEARCH_URL + "/nujava/nusearch");
					my_connection = server_url.openConnection();
					my_connection.setDoOutput(true); //POST
					my_connection.setUseCaches(false);
					my_connection.setRequestProperty("Content-Type", "application/binary");
					d = new DataOutputStream (new DeflaterOutputStream (my_connection.getOutputStream ()));
					synchronized(pending_titles){
						d.writeInt(pending_titles.size());
						for(int i=0;i<pending_titles.size();i++){
							PageObject page = ((PageObject)pending_titles.elementAt(i));
							d.writeInt(page.url_id);
							d.writeInt(page.checksum);
							// WriteUTF throws when the encoded title exceeds 65535 bytes, so a
							// title is cut to 21845 chars, at most 3 bytes each.
							String title = PageObject.getTitle(page.body);
							d.writeUTF(title.length() > 21845 ? title.substring(0,21845) : title);
						}
						pending_titles.removeAllElements();
					}	
					System.out.println("pending_references = " + pending_references.size());
					d.writeInt(pending_references.size());
					keys = pending_references.keys();
					while(keys.hasMoreElements()){
						the_url = (String)keys.nextElement();
						references = (Vector)pending_references.get(the_url);
						d.writeUTF(the_url);
						d.writeInt(references.size());
						for(int i=0;i<references.size();i++){
							Thread.currentThread().yield();
							the_ref = (WordRef)references.elementAt(i);
							the_word = the_ref.word;
							d.writeUTF(the_word);
							d.writeFloat(the_ref.rating);
						}
					}
					d.flush();
					// Close finishes the deflater. Flush alone does not write the final compressed
					// block.
					d.close();
					// Both queues are cleared once written, whether or not the server then
					// answers.
					pending_references.clear();
					//reading the response so that the request is actually sent
					try{
						HttpURLConnection connection = (HttpURLConnection)my_connection;
						// HttpURLConnection sends the request only when a response is asked for.
						// The cast requires an http URL.
						connection.getResponseMessage();
					}
					catch(Exception ex){
					}
				}
			}
		}
		catch(Exception ex){
			System.out.println("exception whilst packaging results = " + ex);
			// release the deflater and the stream of a failed upload
			if(d != null) try{ d.close(); }catch(IOException ex2){}
		}
		System.out.println("pending refs = " + pending_references.size());
	}
	
	public static class WordRef{
		public String word;
		public float rating;
		
		public WordRef(String word_in, float rating_in){
			this.word = word_in;
			this.rating = rating_in;
		}
	}
}
