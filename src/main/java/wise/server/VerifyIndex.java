package wise.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class VerifyIndex {
	
	final static int BUFFER_SIZE = 500000; //500K
	byte[] bs = new byte[29000000];
	
	public static void main(String args[]) {
		try {
			int start = 0;
			int finish = 1000;
			// One argument checks only that hash; otherwise files 0 to 999 are checked.
			if(args.length == 1) {
				start = Integer.parseInt(args[0]);
				finish = start + 1;
			}
			
			int non_matching = 0;
			int nulls = 0;
			int total_words = 0;
			int total_refs = 0;
			
			// cycle through and read the index files
			byte[] word_buffer = new byte[50];
			for(int hash = start;hash < finish;hash++) {
				System.out.println("verifying hash index "+hash);
				// the counts before this file, so that its own can be printed
				int earlier_non_matching = non_matching;
				int earlier_nulls = nulls;
				
				File f = new File("/disc_index/index/"+hash+".index");
				if(f.exists()) {
					
					RandomAccessFile raf = new RandomAccessFile(f, "r");
					System.out.println("length of file = "+raf.length());
					
					// read the word index offset
					int word_index_offset = raf.readInt();
					System.out.println("word_index_offset = "+word_index_offset);
					
					
					Hashtable word_index = new Hashtable();
					// read the words
					while(raf.getFilePointer() + 4 < word_index_offset) {
						// Each word is a 50-byte padded field followed by its (url_id, score)
						// pairs.
						raf.readFully(word_buffer);
						String word = new String(word_buffer);
						String trimmed_word = word.trim();
						// This position, just after the word field, is what the table entry for
						// the word should hold.
						long pointer_here = raf.getFilePointer();
						word_index.put(trimmed_word, new Long(pointer_here));
						
						// read all the reference nums for that word
						boolean finished_word = false;
						while(!finished_word) {
							// read the reference val
							int url_id = raf.readInt();
							float score = raf.readFloat();
							
							// A url_id of 0 ends the word's list; its float is still read, so the
							// terminator is 8 bytes.
							if(url_id == 0) {
								finished_word = true;
							} else {
								total_refs++;
							}//else
						}//while
					}//while - while we are reading in words
					
					
					System.out.println("");
					System.out.println("*****************");
					// A mismatch here means the reference lists overran or fell short of the table
					// start.
					System.out.println("offset = "+raf.getFilePointer()+"(should be "+word_index_offset+")");
					System.out.println("*****************");
					System.out.println("");
					
					
					// go through each word in the file
					boolean finished = false;
					int words = 0;
					while(!finished) {
						try {
							// get the word from the file
							String word = raf.readUTF();
							int offset = raf.readInt();
							words++;
							total_words++;
							
							// see if the word appears in the word index
							Long L = (Long)word_index.get(word);
							System.out.println(word+" : "+offset+"("+L+")");
							
							// A null means the table names a word missing from the list; a
							// different value means a wrong offset.
							if(L == null)
								nulls++;
							else if(L.longValue() != offset)
								non_matching++;
						}//try
						catch(Exception ex) {
							// The table has no count, so end of file or any read error ends it.
							finished = true;
						}//catch
					}//while
					
					
					
					raf.close();
					System.out.println("found "+word_index.size()+" words in index and "+words+" words in file");
					
					System.out.println("non-matching indices = "+(non_matching - earlier_non_matching));
					System.out.println("nulls = "+(nulls - earlier_nulls));
				}//if
			}//for - cycling through dif files
			System.out.println("total words = "+total_words);
			System.out.println("total refs = "+total_refs);
			System.out.println("non-matching indices = "+non_matching);
			System.out.println("nulls = "+nulls);
		}//try
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}//main
}//class
