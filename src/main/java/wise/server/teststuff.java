/*
 * Round-trips one sample URL through URLCompressor and prints each string with its length, so
 * compressed size can be compared with the original.
 */
package wise.server;

public class teststuff {
  
  public static void main(String[] args) {
    String s = "http://www.sampleweb.example";
    String b = URLCompressor.compress(s);
    System.out.println("s = "+s);
    System.out.println("s.length = "+s.length());
    System.out.println("b = "+b);
    System.out.println("b.length = "+b.length());
    
    String c = URLCompressor.decompress(b);
    System.out.println("c = "+c);
    System.out.println("c.length = "+c.length());
  }//main
}//class
