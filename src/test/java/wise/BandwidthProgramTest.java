package wise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.Test;

class BandwidthProgramTest {

    @Test
    void bandwidthTestReadsItsFileToTheEndAndPrintsLengthAndRate() throws Exception {
        // www.downloads.example is this machine through stubs/hosts
        Server server = new Server(80);
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res)
                    throws java.io.IOException {
                base.setHandled(true);
                if (target.equals("/sample.swf")) res.getOutputStream().write(new byte[1234]);
                else res.sendError(404);
            }
        });
        server.start();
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
