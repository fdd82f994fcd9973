/*
 * Runs StringUtil.main and teststuff.main, each of which prints a compression round trip, and
 * checks the lengths they print.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoundTripProgramsTest {

    @Test
    void stringUtilPrintsADeflateInflateRoundTrip() {
        String out = TestData.printed(() -> StringUtil.main(new String[0]));
        String input = "hellohellohellohellohellohellohellohellohellohellohellohellohellohellohellohello";
        assertTrue(out.contains("outputString = " + input), out);
        // Eighty bytes of repeated "hello" must deflate to 10 to 39 bytes and inflate back to the
        // input.
        assertTrue(out.matches("(?s).*compress length = [1-3][0-9]\\n.*"), out);
    }

    @Test
    void teststuffPrintsAUrlCompressorRoundTrip() {
        String out = TestData.printed(() -> teststuff.main(new String[0]));
        assertTrue(out.contains("s.length = 28"), out);
        assertTrue(out.contains("c = http://www.sampleweb.example\nc.length = 28"), out);
        // The 28-character url must compress to 1 to 19 bytes and come back whole.
        assertTrue(out.matches("(?s).*b.length = ([1-9]|1[0-9])\\n.*"), out);
    }
}
