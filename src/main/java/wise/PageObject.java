/*
 * Holds one fetched page, its URL and HTML body, and derives from the body a checksum, a title, a
 * list of tags, upper-case plain text and a preview copy with scripts and similar content removed
 * and relative links made absolute. Most derived values are worked out on first request and kept
 * in fields: getTags fills tags for findTag and findTags, getBase fills both base and host, and
 * getSafeContent chains the removal helpers before getBase and fixTags. setBody refreshes checksum
 * and last_downloaded but leaves the other kept values as they were.
 */
package wise;

import java.util.Date;
import java.util.Vector;

public class PageObject {
    public String url;
    public String body = "";
    /**
     * Zero until set elsewhere.
     */
    public int url_id = 0;
    public String title = null;
    public String safe_content = null;
    /**
     * Set by findChecksum in the two- and three-argument constructors and setBody; the
     * one-argument constructor leaves it 0.
     */
    public int checksum;
    public int old_checksum = 0;
    public Date last_downloaded;
    public boolean timed_out = false;
    public boolean not_found = false;
    public boolean finished_downloading = false;
    public DownloadThread download_thread = null;
    /**
     * Null until getTags runs; then a Vector of HTMLTag in document order.
     */
    public Vector tags = null;
    /**
     * base always ends with a slash once getBase has run; host is base cut before the first slash
     * after the scheme.
     */
    String base = null;
    String host = null;
    String plain_text = null;

    /**
     * Paired by index with EQUIVALENTS; "&amp;" is last so text it produces is not decoded again.
     */
    final static String CONTROL_CHARACTERS[] = {"&gt;","&lt;","&amp;"};
    final static String EQUIVALENTS[] =        {">","<","&"};
    // event handler attributes removed from the safe content
    final static String SCRIPT_ATTRIBUTES[] = {"onchange","onmouseout","onmouseover","onclick","ondblclick",
        "onmousedown","onmouseup","onmousemove","onkeydown","onkeypress","onkeyup","onload","onunload",
        "onerror","onabort","onfocus","onblur","onsubmit","onreset","onselect","onresize","onscroll"};


    /**
     * Leaves checksum at 0 and last_downloaded null, unlike the other constructors.
     */
    public PageObject(String the_url) {
        url = the_url;
        body = "";
    }

    public PageObject(String the_url, String the_body) {
        url = the_url;
        body = the_body;
        checksum = findChecksum(body);
        last_downloaded = new Date();
    }

    public PageObject(String the_url, String the_body, String the_title) {
        url = the_url;
        body = the_body;
        title = the_title;
        checksum = findChecksum(body);
        last_downloaded = new Date();
    }

    public void setBody(String the_body) {
        body = the_body;
        checksum = findChecksum(body);
        last_downloaded = new Date();
    }

    /**
     * Adds the char codes, so it ignores order: "AB" and "BA" both give 65 + 66 = 131. Long bodies
     * can wrap past the int range, which just changes the sum.
     */
    public static int findChecksum(String the_body) {
        int sum = 0;
        for(int i=0; i<the_body.length(); i++) {
            sum += the_body.charAt(i);
        }
        return(sum);
    }

    public String getTitle() {
        // Worked out once from body; later setBody calls do not clear it.
        if(title == null)
            title = getTitle(body);
        return(title);
    }

    public static String getTitle(String body) {
        if(body == null) return("");
        String title = "";
        String lower = body.toLowerCase();
        // Searches a lower-cased copy so any case of the tags matches, and cuts the original text;
        // 7 is the length of "<title>". With no pair, or a closing tag before the opening one, the
        // title starts as empty.
        int start = lower.indexOf("<title>");
        int finish = lower.indexOf("</title>");
        if(start > -1 && finish > start)
            title = body.substring(start + 7, finish);
        title = convertCharacters(title);

        // only keep ascii characters
        StringBuffer new_title = new StringBuffer();
        for(int i=0; i<title.length(); i++) {
            int c = title.charAt(i);
            // Codes above 122 ('z') include '{', '|', '}' and '~' as well as all non-ASCII text,
            // so those become spaces too; the trim then drops spaces left at the ends. Example:
            // "<TITLE>A &amp; B</TITLE>" gives "A & B".
            if(c < 32 || c > 122) c=32; // space
            new_title.append((char)c);
        }
        return(new_title.toString().trim());
    }

    /** Converts control characters like &gt; to their equivalent e.g. > */
    public static String convertCharacters(String title) {
        for(int j=0; j<CONTROL_CHARACTERS.length; j++) {
            String control = CONTROL_CHARACTERS[j];
            String equivalent = EQUIVALENTS[j];
            int i;
            // Each search restarts at index 0 of the rebuilt string until no match is left.
            // Example: "&amp;gt;" holds no "&gt;" or "&lt;", so only the last pass runs and yields
            // "&gt;".
            for(i=title.indexOf(control); i>-1; i=title.indexOf(control)) {
                String new_title = title.substring(0,i);
                new_title += equivalent;
                if(i + control.length() < title.length()) {
                    new_title += title.substring(i+control.length(),title.length());
                }
                title = new_title;
            }
        }
        return(title);
    }  



/** Returns the page body with scripts, applets, embedded objects, event handlers and script urls removed and relative urls made absolute */
    public String getSafeContent() {
        String background = null;

        // Worked out once; a later setBody leaves the old value in place.
        if(safe_content == null) {
            if(body == null) {   // no body, no content !
                safe_content = "";
            }
            else {
                safe_content = body;
                // find the body tag
                HTMLTag body_tag = findTag("body");
                HTMLTag end_body_tag = findTag("/body");

                if(body_tag != null) {
                    int i = body_tag.finish;
                    int j = body.length();
                    // Only the lower-case, double-quoted form bgcolor="..." is found; 9 is the
                    // length of bgcolor=".
                    int bgcolor_start = body_tag.value.indexOf("bgcolor=\"");
                    if(bgcolor_start > -1) {
                        int quote_end = body_tag.value.indexOf('"',bgcolor_start+9);
                        if(quote_end > -1)
                            background = body_tag.value.substring(bgcolor_start+9, quote_end);
                    }
                    // Without a closing body tag the slice runs to the end of the body.
                    if(end_body_tag != null) j = end_body_tag.start;
                    // If the slice would be empty, safe_content stays as the whole body set above.
                    if(i < body.length() && j > i) {
                        safe_content = "<div ";
                        if(background != null) safe_content += "style=\"background-color:"+background+"\"";
                        safe_content += ">"+body.substring(i,j)+"</div>";
                    }
                }
                else {
                    // A body tag was not found: text with no "html" at all is shown as is,
                    // anything else gets a fixed message.
                    if(body.toLowerCase().indexOf("html") == -1) {   // no html here at all !
                        safe_content = body;
                    }
                    else {
                        System.out.println("body_tag is null");
                        safe_content = "cannot preview page";
                    }
                }

                // remove all scripts and applets, etc
                safe_content = removeTagAndContents(safe_content, "script");
                safe_content = removeTagAndContents(safe_content, "applet");
                safe_content = removeTagAndContents(safe_content, "object");
                safe_content = removeTag(safe_content, "embed");

                // remove javascript
                for(int k=0; k<SCRIPT_ATTRIBUTES.length; k++)
                    safe_content = removeAttribute(safe_content, SCRIPT_ATTRIBUTES[k]);
                safe_content = replaceText(safe_content, "javascript:", "");

                // set the base
                getBase();

                // fix all urls
                fixTags("src");
                fixTags("href");

            }
        }
        return(safe_content);
    }

    public String handleFrames(String body) {
        // The opening frameset tag is removed before "<frame" is replaced, otherwise "<frameset"
        // would also match and become "<iframeset".
        body = removeTag(body, "frameset");
        body = removeTag(body, "/frameset");
        body = replaceText(body, "<frame","<iframe");
        return(body);
    }

    public String replaceText(String body, String find, String replace) {
        // Matches against a lower-cased copy, so find must be lower case to match at all. Each
        // search restarts at index 0, so replace must not contain find.
        int i = body.toLowerCase().indexOf(find);
        while(i > -1) {
            String new_body = body.substring(0,i)+replace;
            i += find.length();
            if(i<body.length())
                new_body += body.substring(i,body.length());
            body = new_body;
            i = body.toLowerCase().indexOf(find);
        }
        return(body);
    }

    
    public void fixTags(String tag) {
        if(safe_content != null) {
            boolean finished = false;
            int i=0;
            while(!finished && i<safe_content.length() && safe_content.length() > 0) {
                // Matches tag followed by '=' in any case, from the current position onward.
                i = safe_content.toLowerCase().indexOf(tag+"=",i);
                if(i>-1) {
                    i += tag.length()+1;
                    // Skips spaces between '=' and the value.
                    while(safe_content.charAt(i) == ' ' && i<safe_content.length()-1)
                        i++;
                    boolean quoted1 = false, quoted2 = false;
                    if(safe_content.charAt(i) == '\'') {
                        i++;
                        quoted1 = true;
                    }
                    else if(safe_content.charAt(i) == '"') {
                        i++;
                        quoted2 = true;
                    }
                    // For an unquoted value the end is the nearer of the next space and '>'; if
                    // either one is missing later in the text, Math.min gives -1 and the scan
                    // stops.
                    int j = Math.min(safe_content.indexOf((int)' ',i),safe_content.indexOf((int)'>',i));
                    if(quoted1) j = safe_content.indexOf((int)'\'',i);
                    else if(quoted2) j = safe_content.indexOf((int)'"',i);

                    if(j != -1 && j!= i) {
                        String image_source = safe_content.substring(i,j);
                        if(image_source.indexOf("://") == -1) {
                            if(image_source.charAt(0) == '/')
                                image_source = host+image_source;
                            else
                                image_source = base+image_source;
                            safe_content = safe_content.substring(0,i)+image_source
                                +safe_content.substring(j,safe_content.length());
                        }
                        // Scanning resumes just past the end position of the value as it stood
                        // before the rewrite.
                        i = j + 1;
                    }
                    else
                        finished = true;
                }
                else
                    finished = true;
            }
        }
    }

/** Return all 'tags' contained in the file */
    public Vector getTags() {
        if(tags == null) {
            tags = new Vector();
            int i=0;
            // Each tag runs from a '<' to the next '>', with no check of what lies between, so
            // "<a<b>" is one tag. A '<' with no later '>' adds nothing. finish is one past the
            // '>'.
            while(i<body.length()) {
                // Yields once per tag found, giving other threads a turn during long scans.
                Thread.currentThread().yield();
                boolean found_start = false;
                int start = 0, end = 0;
                while(i<body.length() && (!found_start)) {
                    char c = body.charAt(i);
                    if(c == '<') {
                        found_start = true;
                        start = i;
                    }
                    else
                        i++;
                }
                if(found_start) {
                    i++;
                    boolean found_end = false;
                    while(i<body.length() && !found_end) {
                        char c = body.charAt(i);
                        if(c == '>') {
                            found_end = true;
                            end = i;
                        }
                        else
                            i++;
                    }
                    if(found_end) {
                        String value = body.substring(start, end+1);
                        HTMLTag tag = new HTMLTag();
                        tag.value = value;
                        tag.start = start;
                        tag.finish = end + 1;
                        tags.addElement(tag);
                        i++;
                    }
                }
            }
        }
        return(tags);
    }

    public HTMLTag findTag(String tag_def) {
        if(tags == null)
            getTags();
        HTMLTag tag = null;
        boolean found = false;
        for(int i=0; i<tags.size() && !found; i++) {
            HTMLTag this_tag = (HTMLTag)tags.elementAt(i);
            String lctag = this_tag.value.toLowerCase();
            // Compares from index 1, past the '<', and case-insensitively, so the text only needs
            // to be a prefix: "b" would match "<body ...>".
            if(lctag.startsWith(tag_def.toLowerCase(),1)) {
                found = true;
                tag = this_tag;
            }
        }
        return(tag);
    }

    public String findTagValue(String tag_def) {
      HTMLTag tag = findTag(tag_def);
        String value = "";
        if(tag != null) {
            value = tag.value.substring(2+tag_def.length(),tag.value.length()-1);
        }
        value = reduceURL(value);
        return(value);
    }

    public String getMetaValue(String tag_def) {
        // Looks for the exact form meta name="X" content=", with double quotes and single spaces.
        tag_def = "meta name=\""+tag_def+"\" content=\"";
        HTMLTag tag = findTag(tag_def);
        String value = "";
        if(tag != null) {
            try {
                // Drops the trailing quote and '>', so <meta name="keywords" content="a,b"> gives
                // a,b. Any failure of the cut leaves the empty string.
                value = tag.value.substring(1+tag_def.length(),tag.value.length()-2);
            }
            catch(Exception ex) {
            }
        }
        return(value);
    }


    public Vector findTags(String tag_def) {
        if(tags == null)
            getTags();
        Vector subset = new Vector();
        // Unlike findTag this keeps every match, in document order.
        for(int i=0; i<tags.size(); i++) {
            Thread.currentThread().yield();
            HTMLTag tag = (HTMLTag)tags.elementAt(i);
            String lctag = tag.value.toLowerCase();
            if(lctag.startsWith(tag_def.toLowerCase(),1)) {
                subset.addElement(tag);
            }
        }
        return(subset);
    }

    public static String reduceURL(String value) {
        // Example: "/a/b.html?x=1" target="_top" loses its outer quotes, then the target part,
        // then the query, leaving /a/b.html.
        if(value.length() > 0) {
            if(value.charAt(0) == '"') // remove any quotes
                value = value.substring(1, value.length());
            if(value.charAt(value.length()-1) == '"')
                value = value.substring(0, value.length()-1);
            int i = value.indexOf(" target=");
            if(i>-1) value = value.substring(0,i);  // remove target=""
            int j = value.indexOf("?");
            if(j>-1) value = value.substring(0,j);  // remove ?name=value&name=value

            j = value.indexOf('"');
            if(j>-1) value = value.substring(0,j);  // remove anything after a remaining quote
        }
        return(value);
    }

    public static String removeTags(String content) {
        boolean finished = false;
        while(!finished) {

            // Each pass replaces the first tag with one space and trims the text on both sides.
            // Example: "a <b>bold</b> c" gives "a bold c". A '<' with no later '>' cuts off
            // everything from it onward.
            int i = content.indexOf((int)'<');
            if(i==-1)
                finished = true;
            else {
                int j = content.indexOf((int)'>',i);
                if(j>-1) {
                    String new_content = content.substring(0,i).trim();
                    if((j+1)<content.length()) {
                        new_content += " "+content.substring(j+1,content.length()).trim();
                    }
                    content = new_content;
                }
                else {
                    content = content.substring(0,i);
                    finished = true;
                }
            }
        }
        return(content);
    }

    public static String removeNonAlphaNumerics(String content) {
        // Upper-cases first, so the range check only has to keep 0 to 9 and A to Z; all else
        // becomes a space, e.g. "a-b1" gives "A B1".
        content = content.toUpperCase();
        StringBuffer result = new StringBuffer();
        for(int i=0; i<content.length(); i++) {
            int c = content.charAt(i);
            if(c<(int)'0' || c>(int)'Z' || (c>(int)'9' && c<(int)'A'))
                result.append(" ");
            else
                result.append((char)c);
        }
        return(result.toString());
    }

    /** Returns the base part of a URL - for resolving relative addresses. */
    public String  getBase() {
        if(base == null) {
            // An empty base href falls back to the page URL.
            base = findTagValue("base href");
            if(base.equals("")) {
                base = url;
            }
            // remove the file name from the base (if it is there)
            if(base.length() > 7) {
                int s = base.lastIndexOf((int)'/');
                if(s > base.indexOf("//")+1 && base.indexOf((int)'.',s) > -1) {
                    base = base.substring(0,s+1);
                }
            }

            // add a trailing slash
            if(base.charAt(base.length()-1) != '/')
                base += '/';
            int s = base.indexOf((int)'/',base.indexOf("//")+2);
            host = base;
            if(s>-1)
                host = base.substring(0,s);
        }
        return(base);
    }

    public String getHost() {
        // Fills host as a side effect of getBase.
        if(host == null) getBase();
        return(host);
    }

    public String getPlainText() {
        // Worked out once from body, tags removed and then non-alphanumerics turned to spaces.
        if(plain_text == null) {
            plain_text = removeTags(body);
            plain_text = removeNonAlphaNumerics(plain_text);
        }
        return(plain_text);
    }

    /** Removes every occurrence of a tag and its contents from a HTML file */
    public String removeTagAndContents(String html, String tag) {
        if(html == null) return(null);
        if(tag == null) return(html);
        int L = tag.length();
        // The opening match is case-insensitive and needs only the prefix "<tag". The cut runs to
        // the end of the closing tag, L + 3 being the length of "</tag>", so "a<script
        // x>b</script>c" becomes "ac".
        int i = html.toLowerCase().indexOf(new StringBuffer().append('<').append(tag).toString());
        boolean finished = false;
        while(!finished && i>-1 && (i+L+1) < html.length()) {
            int tag_end = html.indexOf('>',i+L+1);
            // Stops when the opening tag's '>' is missing or is the last character, or no matching
            // closing tag follows; such a match and any later ones stay.
            if(tag_end>0 && (tag_end+1) < html.length()) {
                int j = html.toLowerCase().indexOf(new StringBuffer().append("</").append(tag).append('>').toString(),
                    tag_end + 1);
                if(j > tag_end && (j+L+2) < html.length()) {
                    html = html.substring(0,i)+html.substring(j+L+3,html.length());
                    // Searches again from the start of the shortened text after each removal.
                    i = html.toLowerCase().indexOf(new StringBuffer().append("<").append(tag).toString());
                }
                else
                    finished = true;
            }
            else
                finished = true;
        }

        return(html);
    }

    /** Removes every opening tag <xxxxx ...> (but not its contents) from a string */
    public String removeTag(String html, String tag) {
        int L = tag.length();
        int i = html.toLowerCase().indexOf(new StringBuffer().append('<').append(tag).toString());
        boolean finished = false;
        while(!finished && i>-1 && (i+L+1) < html.length()) {
            int tag_end = html.indexOf('>',i+L+1);
            // Keeps whatever follows the tag; a match whose '>' is the last character of the text
            // is left in place and ends the loop.
            if(tag_end>0 && (tag_end+1) < html.length()) {
                html = html.substring(0,i)+html.substring(tag_end+1);
                i = html.toLowerCase().indexOf(new StringBuffer().append("<").append(tag).toString());
            }
            else
                finished = true;
        }
        return(html);
    }

    /** Removes an attribute from a HTML file - e.g. removes all onclick="myfunction()" */
    public String removeAttribute(String html, String attr) {   // e.g. attr = onclick
        if(html == null) return(null);
        if(attr == null) return(html);
        int L = attr.length();
        // Only the double-quoted form with no space before '=' is matched; the cut runs to the
        // next double quote, so <a onclick="f()" href=x> becomes <a  href=x>.
        int i = html.toLowerCase().indexOf(new StringBuffer().append(attr).append("=\"").toString());
        boolean finished = false;
        while(!finished && i>-1 && (i+L+1) < html.length()) {
            int i2 = html.indexOf('"',i+L+2);
            if(i2>0 && (i2+1) < html.length()) {
                html = html.substring(0,i)+html.substring(i2+1,html.length());
                i = html.toLowerCase().indexOf(new StringBuffer().append(attr).append("=\"").toString());
            }
            else
                finished = true;
        }
        return(html);
    }

}
