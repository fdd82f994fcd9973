/*
 * Runs the three index tools on one index of hash 3, in order. ConvertIndex turns the old_index
 * file into the new layout, VerifyIndex prints counts for it, and CorrectIndex restores its header
 * after the test corrupts it. All paths are absolute under /disc_index.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;

class IndexToolsTest {

    @Test
    void convertedIndexVerifiesAndCorrectIndexRestoresTheHeader() throws Exception {
        WebApp.makeFolders();
        TestData.clear("index");
        TestData.clear("old_index");
        // withHash appends a number until the word hashes to 3, so both words belong in 3.index.
        String apple = TestData.withHash("applesauceandcrumble", 3);
        String berry = TestData.withHash("blackberrycompote", 3);
        // Apple lists id 5 twice, with ratings 1 and 2, between an id 7; berry has only id 9.
        TestData.writeOldIndex(3, new String[] {apple, berry},
            new int[][] {{5, 7, 5}, {9}}, new float[][] {{1f, 4f, 2f}, {6f}});

        TestData.printed(() -> ConvertIndex.main(new String[0]));
        assertFalse(new File("/disc_index/old_index/3.index").exists());
        RandomAccessFile index = new RandomAccessFile("/disc_index/index/3.index", "rw");
        // apple's ids merged (5: 1 + 2) and ordered by rating: 7 (4.0), then 5 (3.0)
        int word_index = index.readInt();
        // The header int equals the header plus the word blocks: 4 bytes, then for each word 50
        // padded bytes and 8 per pair including the 0 terminator, so apple's two merged ids give 3
        // pairs and berry's one id gives 2, 144 in all.
        assertEquals(4 + 50 + 3 * 8 + 50 + 2 * 8, word_index);
        // 54 is the 4-byte header plus apple's 50-byte padded word, so the reads start at apple's
        // first pair.
        index.seek(54);
        assertEquals(7, index.readInt());
        assertEquals(4f, index.readFloat());
        assertEquals(5, index.readInt());
        assertEquals(3f, index.readFloat());
        assertEquals(0, index.readInt());

        String verified = TestData.printed(() -> VerifyIndex.main(new String[] {"3"}));
        assertTrue(verified.contains("total refs = 3\nnon-matching indices = 0\nnulls = 0"), verified);

        index.seek(0);
        // 60 is a wrong header value; CorrectIndex must put back the one computed above.
        index.writeInt(60);
        index.close();

        TestData.printed(() -> CorrectIndex.main(new String[] {"3"}));
        index = new RandomAccessFile("/disc_index/index/3.index", "r");
        assertEquals(word_index, index.readInt());
        index.close();
        String corrected = TestData.printed(() -> VerifyIndex.main(new String[] {"3"}));
        assertTrue(corrected.contains("total refs = 3\nnon-matching indices = 0\nnulls = 0"), corrected);
    }
}
