package wise;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Measures the download rate of one fixed URL by reading it to the end and timing the whole run.
 */
public class BandwidthTest {

	static final int BUFFER_SIZE = 100;

	static byte[] buffer = new byte[BUFFER_SIZE];

	static final long SLEEP_TIME = 0;

	public static void main(String[] args) {

		int read;
		InputStream stream = null;
		int length = 0;
		String url = "http://www.downloads.example/sample.swf";
		// The start time is taken before connecting, so connection setup counts in the measured
		// time.
		long start_time = System.currentTimeMillis();

		try {
			URL the_url = new URL(url);
			URLConnection connection = the_url.openConnection();
			connection.connect();
			stream = connection.getInputStream();
		} catch (UnknownHostException ex) {
			System.out.println("unknown host exception");
		} catch (MalformedURLException ex) {
			System.out.println("Malformed URL exception");
		} catch (FileNotFoundException ex) {
			System.out.println("file not found exception");
		} catch (IOException ex) {
			System.out.println("IO exception");
		}

		boolean finished = false;

		try {
			while (!finished && stream != null) {

				read = stream.read(buffer);

				if (read > 0) {
					length += read;
				} else {
					finished = true;
				}

				try {
					// Each read of at most BUFFER_SIZE bytes is followed by a SLEEP_TIME ms pause,
					// which counts in the measured time, so none is taken.
					Thread.currentThread().sleep(SLEEP_TIME);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} // try

			} // while

		} catch (SocketTimeoutException ex) {
			System.out.println("socket timeout exception");
		} catch (IOException ex) {
			System.out.println("IO Exception");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		} // try

		long end_time = System.currentTimeMillis();

		System.out.println("length = " + length);
		// at least 1 ms, so that a fast local read divides by a whole millisecond
		long time = Math.max(end_time - start_time, 1);

		// length is in bytes and time in milliseconds. Bytes per millisecond equals thousands of
		// bytes per second, e.g. 50000 bytes in 10000 ms prints 5.
		System.out.println("bandwidth = " + (length/time) + "KBytes/second");

	} // public static void main


} // class
