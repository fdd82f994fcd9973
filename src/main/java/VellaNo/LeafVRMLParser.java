package VellaNo;

import java.io.FileInputStream;
import java.io.StreamTokenizer;
import java.util.Vector;

public class LeafVRMLParser {

	/**
	 * Numbers come back as word tokens, because digits are made word characters in the tokenizer
	 * setup, so sval holds the text. A non-word token leaves sval null, and like a malformed
	 * number it prints a message and yields 0.0.
	 */
	static double readDouble(StreamTokenizer tokenizer) throws Exception {
		// read a single double floating point from the input
		double value = 0.0;	
		tokenizer.nextToken();
		String num = tokenizer.sval;
  		try {
			value = Double.parseDouble(num);
		} catch (Exception ex) {
			System.out.println("got format exception");
		}
		return value;
	}

	/**
	 * Same as readDouble, but only NumberFormatException is caught. A null sval also ends up as 0.
	 * A closing "]" ends the face as -1 would, and is pushed back for the list's own loop.
	 */
	static int readInteger(StreamTokenizer tokenizer) throws Exception {
		// read a single integer from the input
		int value = 0;	
		tokenizer.nextToken();
		String num = tokenizer.sval;
		if ("]".equals(num)) {
			tokenizer.pushBack();
			return -1;
		}
  		try {
			value = Integer.parseInt(num);
		} catch (NumberFormatException ex) {
			System.out.println("got format exception");
		}
		return value;
	}


	/**
	 * Consumes every token up to and including the match. Matching is exact and case-sensitive. On
	 * false the tokenizer is at end of input, so every later search also fails.
	 */
	public static boolean findToken(String target_token,
									StreamTokenizer tokenizer) throws Exception {

		// read tokens from the input until the target is found or the input ends
		// returns true if a token matching the string passed as the
		// parameter was found

		boolean finished = false;	
		boolean found = false;

		while (!finished) {
			int token_type = tokenizer.nextToken();

			switch (token_type) {
			case StreamTokenizer.TT_WORD: {
				String token = tokenizer.sval;
				if (token.compareTo(target_token) == 0) {
					finished = true;
					found = true;
				}
				break;
			}
			case StreamTokenizer.TT_EOF:
				finished = true;
				break;
			}
		}

		return found;
	}

	
	public static SpriteTemplate createTextureSpriteTemplate(String model_url, double scale) throws Exception {

		System.out.println("opening model url " + model_url);
		FileInputStream stream = new FileInputStream(model_url);
		System.out.println("opened");

		// Digits, '.', '-' and '+' become word characters, so "-1.5e3" arrives as one word rather
		// than a parsed number. Brackets are word characters too, so "[" only matches when
		// separated from its neighbours by whitespace or commas.
		StreamTokenizer tokenizer = new StreamTokenizer(stream);

		tokenizer.eolIsSignificant(false);
		tokenizer.commentChar('#');
		tokenizer.ordinaryChars('0', '9');
		tokenizer.wordChars('0', '9');
		tokenizer.ordinaryChar('.');
		tokenizer.wordChars('.','.');
		tokenizer.ordinaryChar('-');
		tokenizer.wordChars('-','-');
		tokenizer.ordinaryChar('+');
		tokenizer.wordChars('+','+');
		tokenizer.ordinaryChar('[');
		tokenizer.wordChars('[','[');
		tokenizer.ordinaryChar(']');
		tokenizer.wordChars(']',']');
		// Commas count as whitespace, so "1 2 3," and "1 2 3" tokenize the same.
		tokenizer.whitespaceChars(',',',');

		Vector points = new Vector();
		Vector facets = new Vector();

		Vector texture_points = new Vector();
		Vector texture_facets = new Vector();

		System.out.println("about to look for ImageTexture token");

		// find the coordinates section point list
		if (findToken("point", tokenizer)) {

			findToken("[", tokenizer);

			boolean finished = false;

			while (!finished) {
				tokenizer.nextToken();
				String token = tokenizer.sval;		
				// sval is null for non-word tokens, hence the null check before comparing.
				if (token != null && token.compareTo("]") == 0) {
					finished = true;
				} else {
					tokenizer.pushBack();
					
					LeafPoint point = new LeafPoint();
					point.x = readDouble(tokenizer);
					point.y = readDouble(tokenizer);
					point.z = readDouble(tokenizer);
					points.addElement(point);
				}
			}
			System.out.println("read " + points.size() + " points");
		}

		// find the texture coordinate section point list
		if (findToken("TextureCoordinate", tokenizer)) {
			System.out.println("found TextureCoordinate");

			// find the coordinates section point list
			findToken("point", tokenizer);
			findToken("[", tokenizer);

			boolean finished = false;

			while (!finished) {
				tokenizer.nextToken();
				String token = tokenizer.sval;		
				if (token != null && token.compareTo("]") == 0) {
					finished = true;
				} else {
					tokenizer.pushBack();
					
					LeafPoint point = new LeafPoint();
					point.x = readDouble(tokenizer);
					point.y = readDouble(tokenizer);
					texture_points.addElement(point);
				}
			}
			System.out.println("read " + texture_points.size() + " texture points");
		}

		// find the coordIndex
		if (findToken("coordIndex", tokenizer)) {

			findToken("[", tokenizer);

			boolean finished = false;

			while (!finished) {

				tokenizer.nextToken();
				String token = tokenizer.sval;

				if (token.compareTo("]") == 0) {
					finished = true;
				} else {

					// read in several indices
					tokenizer.pushBack();
					Vector vertices = new Vector();

					int index = readInteger(tokenizer);

					// Any negative index ends a face. The -1 terminator is consumed by
					// readInteger, not pushed back.
					while (index > -1) {
						vertices.addElement(new Integer(index));
						index = readInteger(tokenizer);
					}

	
					// divide the index list into triangle facets
					for (int i=1; i+1<vertices.size(); i++) {
						LeafFacet facet = new LeafFacet();
						facet.p1 = ((Integer)vertices.elementAt(0)).intValue();
						facet.p2 = ((Integer)vertices.elementAt(i)).intValue();
						facet.p3 = ((Integer)vertices.elementAt(i+1)).intValue();
						facets.addElement(facet);
					}

				}
			}
			System.out.println("read " + facets.size() + " facets");
		}

		// find the texCoordIndex
		if (findToken("texCoordIndex", tokenizer)) {

			findToken("[", tokenizer);

			boolean finished = false;

			while (!finished) {

				tokenizer.nextToken();
				String token = tokenizer.sval;

				if (token.compareTo("]") == 0) {
					finished = true;
				} else {

					// read in several indices
					tokenizer.pushBack();
					Vector vertices = new Vector();

					int index = readInteger(tokenizer);

					while (index > -1) {
						vertices.addElement(new Integer(index));
						index = readInteger(tokenizer);
					}
	
					// divide the index list into triangle facets
					for (int i=1; i+1<vertices.size(); i++) {
						LeafFacet facet = new LeafFacet();
						facet.p1 = ((Integer)vertices.elementAt(0)).intValue();
						facet.p2 = ((Integer)vertices.elementAt(i)).intValue();
						facet.p3 = ((Integer)vertices.elementAt(i+1)).intValue();
						texture_facets.addElement(facet);
					}

				}
			}
			System.out.println("read " + texture_facets.size() + " texture facets");
		}
		stream.close();


		// find the mid point of all the points in the model

		double mid_x = 0.0;
		double mid_y = 0.0;
		double mid_z = 0.0;

		for (int i=0; i<points.size(); i++) {
			LeafPoint point = (LeafPoint)points.elementAt(i);
			mid_x += point.x;
			mid_y += point.y;
			mid_z += point.z;
		}

		// With no points these divide zero by zero and give NaN.
		mid_x /= points.size();
		mid_y /= points.size();
		mid_z /= points.size();

		System.out.println("mid point = " + mid_x + ", " + mid_y + ", " + mid_z);

		// make the mid point of all the points the origin

		for (int i=0; i<points.size(); i++) {
			LeafPoint point = (LeafPoint)points.elementAt(i);
			point.x -= mid_x;
			point.y -= mid_y;
			point.z -= mid_z;
		}

		// find the maximum point in the model
		// which may be a technically incorrect way of doing things

		double max = 0.0;

		for (int i=0; i<points.size(); i++) {
			LeafPoint point = (LeafPoint)points.elementAt(i);
			max = Math.max(max, point.x);
			max = Math.max(max, point.y);
			max = Math.max(max, point.z);
		}

		System.out.println("maximum point = " + max);

		// scale all the points by the maximum coordinate

		for (int i=0; i<points.size(); i++) {
			LeafPoint point = (LeafPoint)points.elementAt(i);
			point.x /= max;
			point.y /= max;
			point.z /= max;
		}

		// now construct a sprite from the points and facets we've
		// found above

		SpriteTemplate template = new SpriteTemplate(points, facets, scale,
													 texture_points, texture_facets);

		return template;
	}
}
