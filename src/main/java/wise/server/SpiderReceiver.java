/*
 * Servlet that logs each GET and otherwise does nothing; a POST gets an empty response.
 */
package wise.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class SpiderReceiver extends HttpServlet {

    static DataSource datasource = null;

    public SpiderReceiver() {
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        System.out.println("SpiderReceiver.doGet()");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    }

}
