package wise.server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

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
}
