/*
 * Demo main that compresses a repeated string with Deflater at best compression, inflates it back,
 * and prints the text and lengths to show the round trip.
 */
package wise.server;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class StringUtil {
    public static void main(String args[]) {
        try {
            String inputString="hellohellohellohellohellohellohellohellohellohellohellohellohellohellohellohello";

            System.out.println("inputString = " + inputString);
            System.out.println("length = " + inputString.length());

            byte[] input = inputString.getBytes();
            // A single deflate call writes at most 100 bytes; the highly repetitive input
            // compresses well under that.
            byte[] output = new byte[100];

            // Compress the bytes
            Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
            compresser.setInput(input);
            compresser.finish();
            int compressedDataLength = compresser.deflate(output);

            System.out.println("compress length = " + compressedDataLength);

            // Decompress the bytes
            Inflater decompresser = new Inflater();
            decompresser.setInput(output, 0, compressedDataLength);
            // A single inflate into 100 bytes restores the whole input only because the input is
            // shorter than 100 bytes.
            byte[] result = new byte[100];
            int resultLength = decompresser.inflate(result);
            decompresser.end();

            // Decode the bytes into a String
            String outputString = new String(result, 0, resultLength);

            System.out.println("outputString = " + outputString);
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }


}
