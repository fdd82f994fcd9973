package wise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import wise.server.TestData;

class BandwidthProgramTest {

    @Test
    void bandwidthTestReadsItsFileToTheEndAndPrintsLengthAndRate() throws Exception {
        // www.downloads.example is this machine through stubs/hosts
        Server server = TestData.serve(80, req -> req.getRequestURI().equals("/sample.swf") ? "x".repeat(1234) : null);
        String out;
        try {
            out = TestData.printed(() -> BandwidthTest.main(new String[0]));
        } finally {
            server.stop();
        }
        // the rate of reading, not of pausing between reads
        assertTrue(out.matches("length = 1234\nbandwidth = [1-9][0-9]*KBytes/second\n"), out);

        // with no server: reported, and nothing read
        out = TestData.printed(() -> BandwidthTest.main(new String[0]));
        assertTrue(out.startsWith("IO exception\nlength = 0\n"), out);
    }
}
