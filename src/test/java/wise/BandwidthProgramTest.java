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
        assertTrue(out.matches("length = 1234\nbandwidth = [0-9]+KBytes/second\n"), out);
    }
}
