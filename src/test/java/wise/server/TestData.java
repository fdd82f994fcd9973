package wise.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/** Test helper: data in the formats the code writes, under /disc_index. */
public class TestData {

    /** The code's own hash of a word or url. */
    public static int hash(String s) {
        return (s.hashCode() % 1000 + 1000) % 1000;
    }

    /** prefix + a number, chosen so that the text has the given hash. */
    public static String withHash(String prefix, int hash) {
        for (int i = 0;; i++) {
            if (hash(prefix + i) == hash) return prefix + i;
        }
    }

    /** A default time zone in which it is now between midnight and 06:00, outside the busy hours. */
    public static void makeItNight() {
        for (int offset = -12; offset <= 14; offset++) {
            TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+d", offset));
            if (new GregorianCalendar(zone).get(Calendar.HOUR_OF_DAY) < 6) {
                TimeZone.setDefault(zone);
                return;
            }
        }
    }

    public static void clear(String folder) {
        File[] files = new File("/disc_index/" + folder).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    }

    /** old_index/<hash>.index: each word padded to 50 bytes, its (url id, rating) pairs, then 0, 0. */
    public static void writeOldIndex(int hash, String[] words, int[][] ids, float[][] ratings) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream("/disc_index/old_index/" + hash + ".index"));
        for (int w = 0; w < words.length; w++) {
            out.writeBytes(IndexGenerator.padWord(words[w]));
            for (int i = 0; i < ids[w].length; i++) {
                out.writeInt(ids[w][i]);
                out.writeFloat(ratings[w][i]);
            }
            out.writeInt(0);
            out.writeFloat(0f);
        }
        out.close();
    }

    /** What the code prints to System.out while it runs. */
    public static String printed(Runnable code) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            code.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** Waits up to the given seconds for the condition, which must then hold. */
    public static void waitUntil(int seconds, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        org.junit.jupiter.api.Assertions.assertTrue(condition.getAsBoolean());
    }

    /** A server on the port (0: any free one) answering each request with the page's HTML text, or 404 for null. */
    public static Server serve(int port, Function<HttpServletRequest, String> pages) throws Exception {
        Server server = new Server(port);
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res)
                    throws java.io.IOException {
                base.setHandled(true);
                res.setContentType("text/html");
                String page = pages.apply(req);
                if (page != null) res.getWriter().print(page);
                else res.sendError(404);
            }
        });
        server.start();
        return server;
    }

    public static String base(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }
}
