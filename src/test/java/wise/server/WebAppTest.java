/*
 * Runs integration tests over HTTP against a single WebApp server started before all tests and
 * stopped after them. get fetches a path relative to the server's base URL and returns the status
 * code and body as one string. The tests cover leaf URLs rendered by the news JSP,
 * request_urls.jsp paging through DiscIndex records, the nusearch servlet's URL lookup, and
 * URLFiler against the database. The tests share state through the cookie store, the DiscIndex
 * instance and the database tables.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebAppTest {

    static WebApp app;

    @BeforeAll
    static void start() throws Exception {
        // Installs a JVM-wide cookie manager so HttpURLConnection resends cookies. Because of
        // this, the flash set by leaf/start/7 is still seen on later requests.
        CookieHandler.setDefault(new CookieManager());
        app = new WebApp().start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.base + path).openConnection();
        // For codes 400 and above the body is on the error stream; getInputStream would throw
        // instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // Responses from request_urls.jsp are gzip-compressed, so they are unwrapped before
        // reading.
        if (path.startsWith("request_urls.jsp")) in = new GZIPInputStream(in);
        // The result has the form "200 body", and callers strip the code with substring(4) for
        // three-digit codes.
        return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    void leafContentPassesFlashAndNumericIdsToNewsJsp() throws Exception {
        String start = get("leaf/start/7");
        assertTrue(start.startsWith("200 ") && start.contains("flash: 7") && start.contains("id: null"), start);
        assertTrue(get("leaf/news/12").contains("id: 12"));
        // A non-numeric id gives null, while the flash of 7 from the earlier request persists.
        String word = get("leaf/news/abc");
        assertTrue(word.contains("id: null") && word.contains("flash: 7"), word);
        assertTrue(get("leaf/").contains("id: null"));
        HttpURLConnection post = (HttpURLConnection) new URL(app.base + "leaf/news/12").openConnection();
        post.setRequestMethod("POST");
        // A POST to a leaf URL is expected to fail with a server error.
        assertEquals(500, post.getResponseCode());
    }

    @Test
    void requestUrlsHandsOutConsecutiveRecordsAndTheServletTheirUrls() throws Exception {
        DiscIndex disc_index = DiscIndex.getDiscIndex();
        // Each record id gets checksum 10 + id, for example id 3 gives 13, and each reply line
        // reads "id checksum url".
        for (int id = 1; id <= 4; id++) {
            disc_index.putRecord(new URLObject("http://www.site" + id + ".example/a.html", 10 + id), id);
        }
        int size = disc_index.size();
        // The JSP keeps its position between calls, so the second request continues at record 3.
        // This assumes the position is at record 1 when the test starts.
        String first = get("request_urls.jsp?num=2");
        String second = get("request_urls.jsp?num=2");
        assertEquals("200 1 11 http://www.site1.example/a.html\n2 12 http://www.site2.example/a.html\n", first);
        assertEquals("200 3 13 http://www.site3.example/a.html\n4 14 http://www.site4.example/a.html\n", second);
        // the lines parse as the spider's download thread expects
        String line = second.substring(4, second.indexOf('\n'));
        assertEquals("3", line.substring(0, line.indexOf(' ')));
        // never past the last record, then again from the first
        String rest = get("request_urls.jsp?num=" + (size + 10)).substring(4);
        // Lines are counted by the newlines removed; for example, size 10 expects 5 lines.
        assertEquals(size - 5, rest.length() - rest.replace("\n", "").length());
        assertTrue(get("request_urls.jsp?num=1").startsWith("200 1 11 "));

        // The servlet maps url_id 3 to the URL stored for record 3 above.
        assertEquals("200 http://www.site3.example/a.html\n", get("nusearch?url_id=3"));
    }

    @Test
    void urlFilerHandsOutTheNextUrlAndRemovesUrlsInMariaDb() throws Exception {
        // the servlet's data source, bound by jetty-env.xml; README's setup makes the database
        try (Connection con = NusearchServlet.datasource.getConnection()) {
            // Clearing the table leaves only rows 41 and 42, and next_url is then set to 41.
            con.createStatement().execute("delete from url");
            PreparedStatement insert = con.prepareStatement("insert into url (id, url, checksum) values (?, ?, ?)");
            for (int id = 41; id <= 42; id++) {
                insert.setInt(1, id);
                insert.setString(2, "http://www.filer" + id + ".example/");
                // Checksum is twice the id, so row 41 yields 82.
                insert.setInt(3, id * 2);
                insert.execute();
            }
            con.createStatement().execute("update next_url set url_id = 41");
        }
        URLFiler filer = new URLFiler();
        URLObject first = filer.getNext();
        assertEquals("http://www.filer41.example/", first.url);
        assertEquals(82, first.checksum);
        assertEquals("http://www.filer42.example/", filer.getNext().url);
        // past the last row: the starting point
        assertEquals(URLFiler.starting_point, filer.getNext().url);

        // remove deletes the row by its URL, leaving only row 42.
        filer.remove("http://www.filer41.example/");
        try (Connection con = NusearchServlet.datasource.getConnection()) {
            ResultSet rows = con.createStatement().executeQuery("select url from url");
            assertTrue(rows.next());
            assertEquals("http://www.filer42.example/", rows.getString(1));
            assertFalse(rows.next());
            // the pointer at the deleted url moves on to the next one
            con.createStatement().execute("update next_url set url_id = 41");
        }
        // With no row at 41 anymore, the first call yields the starting point and the next call
        // yields row 42.
        assertEquals(URLFiler.starting_point, filer.getNext().url);
        assertEquals("http://www.filer42.example/", filer.getNext().url);
    }
}
