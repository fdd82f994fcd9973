package wise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import wise.server.TestData;

class BandwidthProgramTest {

    @Test
    void bandwidthTestReadsItsFileToTheEndAndPrintsLengthAndRate() throws Exception {
        // www.downloads.example is this machine through stubs/hosts
        Server server = TestData.serve(80, req -> req.getRequestURI().equals("/sample.swf") ? "x".repeat(1234) : null);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            BandwidthTest.main(new String[0]);
        } finally {
            System.setOut(old);
            server.stop();
        }
        assertTrue(out.toString().matches("length = 1234\nbandwidth = [0-9]+KBytes/second\n"), out.toString());
    }
}
