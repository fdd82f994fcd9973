package wise;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class IndexStream implements Runnable {

	ListCanvas list;

	String term;

	public IndexStream(ListCanvas list_c, String term) {
		list = list_c;
		this.term = term;

		// start the request in its own thread
		(new Thread(this)).start();

	} // constructor

	public void run() {

		String encoded_term;
		try {
			// String.valueOf turns a null term into the text "null" before encoding.
			encoded_term = URLEncoder.encode(String.valueOf(term), "UTF-8");
		} catch (UnsupportedEncodingException x) {
			encoded_term = String.valueOf(term);
		}

		String url_str = NusearchApplet.NUSEARCH_HOST + "nujava/nusearch?term=" + encoded_term;

		boolean timed_out = false;
		boolean not_found = false;

		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader((new URL(url_str)).openStream()));
		} catch (Exception x) {
			x.printStackTrace();
			not_found = true;
		}

		if (!not_found && !timed_out) {

			try {

				String line;

				boolean finished = false;

				while (!finished && !timed_out) {

					line = br.readLine();

					if (line != null) {
						try {

							// Each response line should be an integer. Lines that are not are
							// skipped after printing a stack trace.
							Integer url_int = new Integer(line);
							list.addReference(url_int, term, false);

							Thread.currentThread().yield();

						} catch (NumberFormatException x) {
							x.printStackTrace();
						}

					} else {
						// end of stream, finished
						finished = true;
					}

				} // while
			} catch (Exception x) {
				x.printStackTrace();
			}
			try {
				br.close();
			} catch (Exception x) {
			}

		}

		// All failures above are caught, and a failed request skips the reading, so
		// threadExiting() is always reached.
		list.threadExiting();

	} // run() method

} // class
