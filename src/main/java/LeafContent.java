/*
 * Maps a GET path to a JSP page and forwards the request there. The first path segment picks the
 * page, and an optional numeric second segment becomes an entry id, which is stored in the session
 * as "id". For example, "/news/42" goes to /news.jsp with id "42". POST is always refused.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LeafContent extends HttpServlet{
  /*********************************************************************************************/
  /* Get request handler */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    HttpSession session = req.getSession(true);
    String path = req.getPathInfo();
    String jsp_name;
    String entry_id;
    /*************************************************/
    /* Path processing */
    if(path == null || path.compareTo("/") == 0){
      // An empty or root path falls back to the news page.
      path = "/news";
    }
    // The search starts at index 1 to skip the leading slash, so "/news/42" gives slash 5, page
    // "/news" and entry "42".
    int slash = path.indexOf('/', 1);
    if(slash > 0){
      jsp_name = path.substring(0, slash);
      entry_id = path.substring(slash + 1, path.length());
      /*****************************************/
      /* Check for fly start */
      if(jsp_name.compareTo("/start") == 0){
	// "/start/x" stores x as "flash" and then shows the news page with no entry.
	session.putValue("flash", entry_id);
	entry_id = null;
	jsp_name = "/news";
      }else if(entry_id.length() == 0){
	entry_id = null;
      }else{
	// Only numeric entry ids are passed on
	try{
	  // The value is parsed only as a check, so "/news/4a" or "/news/1/2" leaves the entry null.
	  Integer.valueOf(entry_id);
	}catch(NumberFormatException ex){
	  entry_id = null;
	}
      }
      /*****************************************/
    }else{
      entry_id = null;
      jsp_name = path;
    }
    /*************************************************/
    jsp_name += ".jsp";
    // This is written on every request, so a null id replaces any id left by an earlier request.
    session.putValue("id", entry_id);
    getServletContext().getRequestDispatcher(jsp_name).forward(req, res);
  }
  /*********************************************************************************************/
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    throw new ServletException("Post not enabled");
  }
  /*********************************************************************************************/
  public String getServletInfo(){
    return("LeafContent v1.0");
  }
  /*********************************************************************************************/
}
