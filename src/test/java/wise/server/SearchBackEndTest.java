/*
 * Starts one DistributedIndex server thread and the web app once, on /disc_index data prepared in
 * start, and queries the servlet over HTTP. Setup writes url records 1 to 7, a delta file of over
 * 1 MB for a word of hash 0, and a pending reference file of over 10 MB for a url of hash 0. Two
 * tests wait for the background threads to use up those files; the other two write their own index
 * data or upload pages. All tests share the static app, the disc index and the index server's
 * output files.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wise.PageObject;
import wise.PageProcessor;

/** The servlet in the web app with one index server, DistributedIndex, on this machine. */
class SearchBackEndTest {

    static WebApp app;
    /**
     * Index 0 is a blank so that each array position equals the url id it is stored under.
     */
    static final String[] SITES = {"", "http://www.one.example/a.html", "http://www.two.example/",
        "http://www.three.example/b.html", "http://www.media.example/clip.ram",
        "http://www.two.example/index.html", "http://www.six.example/", "http://www.seven.example/"};
    // a word of hash 0, whose delta the index generator merges first
    static final String MERGED = TestData.withHash("merged", 0);
    // a url of hash 0, whose reference file the servlet's thread turns into url ids first
    static final String NEW_URL = TestData.withHash("http://www.new.example/page", 0);
    /**
     * Filled in start with words of hashes 500 to 504.
     */
    static final String[] NEW_WORDS = new String[5];

    @BeforeAll
    static void start() throws Exception {
        // Sets a default time zone where the local hour is under 6, outside the busy hours, before
        // either server starts.
        TestData.makeItNight();
        WebApp.makeFolders();
        for (String folder : new String[] {"index", "old_index", "deltas", "pending"}) TestData.clear(folder);
        // The disc index file is deleted, so getDiscIndex below starts without the records of
        // earlier runs.
        new File(DiscIndex.INDEX_FILENAME).delete();
        // hash 0 has no urls file yet
        new File("/disc_index/urls/0.urls").delete();
        DiscIndex disc_index = DiscIndex.getDiscIndex();
        for (int id = 1; id < SITES.length; id++) {
            // The rating 100 + id is what the servlet prints as the second field of each answer
            // line.
            URLObject record = new URLObject(SITES[id], 100 + id);
            record.title = "Title " + id;
            disc_index.putRecord(record, id);
        }

        // over 1 MB of delta records for MERGED: ids 1, 2 and 3, the last rating of each counting
        DataOutputStream delta = new DataOutputStream(new FileOutputStream("/disc_index/deltas/0.delta"));
        // 18000 records cycle ids 1, 2, 3 with ratings 10, 20, 30; at 50 + 4 + 4 = 58 bytes each,
        // that is 1,044,000 bytes.
        for (int i = 0; i < 18000; i++) {
            delta.writeBytes(IndexGenerator.padWord(MERGED));
            delta.writeInt(1 + i % 3);
            delta.writeFloat(10f * (1 + i % 3));
        }
        delta.close();

        // over 10 MB of references for NEW_URL
        for (int w = 0; w < NEW_WORDS.length; w++) {
            // Each word gets its own hash from 500 to 504, so its references land in a separate
            // delta file.
            NEW_WORDS[w] = TestData.withHash("newword" + w + "abcdefghijklmnopqrstuvwxyzabcdefgh", 500 + w);
        }
        DataOutputStream refs = new DataOutputStream(new FileOutputStream("/disc_index/pending/0.refs"));
        // The loop stops once the stream passes 10,000,000 bytes. The word is picked by the
        // running byte count modulo 5, not by a counter.
        while (refs.size() <= 10000000) {
            refs.writeUTF(NEW_URL);
            refs.writeUTF(NEW_WORDS[refs.size() % NEW_WORDS.length]);
            refs.writeFloat(7f);
        }
        refs.close();

        // DistributedIndex.main runs for the life of the JVM, so it runs on a daemon thread and is
        // never stopped; only the app is stopped after the tests.
        Thread index_server = new Thread(() -> DistributedIndex.main(new String[0]));
        index_server.setDaemon(true);
        index_server.start();
        app = new WebApp().start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    static String search(String terms) throws Exception {
        // The servlet answers one line per hit: id, rating, url and title. A "+" in the query is
        // an encoded space between terms.
        return new String(new URL(app.base + "nusearch?term=" + terms).openStream().readAllBytes());
    }

    static void waitFor(File file, boolean exists) throws Exception {
        // Polls every 100 ms through waitUntil and fails the test after 60 seconds.
        TestData.waitUntil(60, () -> file.exists() == exists);
    }

    @Test
    void searchAnswersTheUrlsIndexedUnderEveryWord() throws Exception {
        String apple = TestData.withHash("apple", 7);
        String berry = TestData.withHash("berry", 8);
        // Apple lists ids 1 to 6, and berry lists 2 to 6 in a different order, so ids 2 to 6 match
        // both words.
        TestData.writeOldIndex(7, new String[] {apple}, new int[][] {{1, 2, 3, 4, 5, 6}},
            new float[][] {{60f, 50f, 40f, 30f, 20f, 10f}});
        TestData.writeOldIndex(8, new String[] {berry}, new int[][] {{2, 4, 5, 6, 3}},
            new float[][] {{50f, 40f, 30f, 20f, 10f}});
        // ConvertIndex moves both files from old_index into index, where search reads them.
        TestData.printed(() -> ConvertIndex.main(new String[0]));
        // not 4 (.ram) nor 5 (the site of 2 again)
        assertEquals("2 102 http://www.two.example/ Title 2\n3 103 http://www.three.example/b.html Title 3\n"
            + "6 106 http://www.six.example/ Title 6\n", search(apple + "+" + berry + "+the"));
        // A term with no entry empties the whole answer, so "the" above is dropped rather than
        // matched.
        assertEquals("", search(apple + "+nowhere"));
        // a slash or an apostrophe separates the terms
        assertEquals(search(apple + "+" + berry), search(apple + "%2F" + berry));
        // The "s" after an apostrophe adds no term either.
        assertEquals(search(apple + "+" + berry), search(apple + "+" + berry + "%27s"));

        // a term with more ids than the servlet's filer takes: the next term gets its own ids
        IndexFiler filer = NusearchServlet.spider_controller.index_controller.filer;
        // With room for two ids, apple's six are cut to two in row 0. Searching berry next must
        // refill row 0 with berry's own first id, 2, not keep apple's 1.
        filer.buffer_size = 2;
        try {
            search(apple);
            assertEquals(2, filer.rows[0]);
            search(berry);
            assertEquals(2, filer.ids[0][0]);
        } finally {
            // The filer belongs to the shared servlet, so its size is put back for later tests.
            filer.buffer_size = 25000;
        }
    }

    @Test
    void uploadSetsTitlesAndQueuesReferencesPerUrlHash() throws Exception {
        // Hash 11 sends this url's references to pending/11.refs.
        String url = TestData.withHash("http://www.upload.example/", 11);
        StringBuffer body = new StringBuffer("<html><head><title>Uploaded Page</title></head><body>");
        for (int i = 0; i < 600; i++) body.append(" word" + i);
        PageObject page = new PageObject(url, body.append("</body></html>").toString());
        // Id 7 ties the page to record 7 written in start.
        page.url_id = 7;
        PageProcessor.process(page);
        // a title too long to send whole is cut, and the upload still goes through
        PageObject long_title = new PageObject("http://www.long.example/", "<title>" + "t".repeat(70000) + "</title>");
        long_title.url_id = 20;
        // Record 20 is created first so the long title has a record to update.
        DiscIndex.getDiscIndex().putRecord(new URLObject(long_title.url, 0), 20);
        PageProcessor.process(long_title);
        // NUSEARCH_URL is the app's base without its "/nujava/" suffix, where packageResults sends
        // the results.
        PageProcessor.NUSEARCH_URL = app.base.substring(0, app.base.length() - "/nujava/".length());
        PageProcessor.packageResults();

        URLObject record = DiscIndex.getDiscIndex().getRecord(7);
        assertEquals("Uploaded Page", record.title);
        // The 70,000-character title is stored as its first 150 characters.
        assertEquals("t".repeat(150), DiscIndex.getDiscIndex().getRecord(20).title);
        assertEquals(page.checksum, record.checksum);
        DataInputStream refs = new DataInputStream(new FileInputStream("/disc_index/pending/11.refs"));
        int count = 0;
        while (refs.available() > 0) {
            assertEquals(url, refs.readUTF());
            String word = refs.readUTF();
            assertTrue(word.matches("word[0-9]+|uploaded|page"), word);
            refs.readFloat();
            count++;
        }
        // The file holds exactly NusearchServlet.MAX_TBD references, each a url, one of the page's
        // words and a rating.
        assertEquals(NusearchServlet.MAX_TBD, count);
    }

    @Test
    void referenceThreadNumbersNewUrlsAndSendsReferencesToTheIndexServer() throws Exception {
        // The test takes the end of 0.refs_work as the sign that the reference thread has finished
        // hash 0.
        waitFor(new File("/disc_index/pending/0.refs_work"), false);
        DataInputStream urls = new DataInputStream(new FileInputStream("/disc_index/urls/0.urls"));
        // start deleted 0.urls, so its first record is NEW_URL and the id assigned to it.
        assertEquals(NEW_URL, urls.readUTF());
        int id = urls.readInt();
        assertEquals(NEW_URL, DiscIndex.getDiscIndex().getRecord(id).url);
        for (String word : NEW_WORDS) {
            File delta = new File("/disc_index/deltas/" + TestData.hash(word) + ".delta");
            waitFor(delta, true);
            RandomAccessFile records = new RandomAccessFile(delta, "r");
            // Each delta record is the word padded to 50 bytes, the url id as an int, then the
            // rating as a float.
            byte[] padded = new byte[50];
            records.readFully(padded);
            assertEquals(word, new String(padded).trim());
            assertEquals(id, records.readInt());
            assertEquals(7f, records.readFloat());
            records.close();
        }
    }

    @Test
    void indexGeneratorMergesADeltaIntoTheIndexThatSearchReads() throws Exception {
        // The merge is finished once the delta is gone, 0.index exists and the temporary
        // 0.new_index is gone.
        waitFor(new File("/disc_index/deltas/0.delta"), false);
        waitFor(new File("/disc_index/index/0.index"), true);
        waitFor(new File("/disc_index/index/0.new_index"), false);
        // by rating: 3 (30), 2 (20), 1 (10)
        assertEquals("3 103 http://www.three.example/b.html Title 3\n2 102 http://www.two.example/ Title 2\n"
            + "1 101 http://www.one.example/a.html Title 1\n", search(MERGED));
        // Every hit has a record with a title, so none prints as null.
        assertFalse(search(MERGED).contains("null"));
    }
}
