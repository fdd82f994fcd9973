package wise;

/**
 * A parsed HTML tag: its value, content and position.
 * 
 */

public class HTMLTag {

	/**
	 * Both strings start empty rather than null.
	 */
	public String value = "";

	public String content = "";

	/**
	 * start and finish positions of the tag
	 * 
	 */
	public int start;

	public int finish;

} // class
