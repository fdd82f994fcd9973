/*
 * Repairs the header of one new-layout bucket file, chosen by the bucket number given on the
 * command line. It walks the word records from offset 4, reading each 50-byte word and skipping
 * its (id, rating) pairs up to the zero terminator. The walk stops at the first 50-byte field
 * whose trimmed text hashes to a different bucket, and that position is taken as the real start of
 * the word table. The found position is printed beside the stored one and written into the 4-byte
 * header, and then the table is read through to its end. Words starting with "av" are printed in
 * both passes as a spot check.
 */
package wise.server;

import java.io.File;
import java.io.RandomAccessFile;

public class CorrectIndex
{
    static final int BUFFER_SIZE = 500000;
    
    byte[] buffer = new byte[29 * 1000000];
    
    public static void main(String[] args)
    {
        try
        {
            if(args.length == 1)
            {
                byte[] word_buffer = new byte[50];
                // args[0] must parse as an int; if it doesn't, the NumberFormatException reaches
                // the outer catch and is printed.
                int hash = Integer.parseInt(args[0]);

                // only the hash given
                for(int finish = hash + 1; hash < finish; hash++)
                {
                    System.out.println("");
                    System.out.println("");
                    System.out.println("verifying hash index " + hash);
                    
                    
                    File f = new File("/disc_index/index/"+hash+".index");
                    
                    if(f.exists())
                    {
                        // The file is opened read-write because its header is rewritten below.
                        RandomAccessFile raf = new RandomAccessFile(f, "rw");
                        System.out.println("length of file = " + raf.length());
                        int word_index_offset = raf.readInt();
                        System.out.println("word_index_offset = " + word_index_offset);
                        
                        boolean finished = false;
                        while(!finished)
                        {
                            raf.readFully(word_buffer);
                            String word = new String(word_buffer);
                            String trimmed_word = word.trim();
                            
                            // This is the bucket formula the writers use: a hashCode of -1234
                            // gives -234, then 766, then 766, while 5678 gives 678.
                            final int the_hash = (1000 + (trimmed_word.hashCode() % 1000)) % 1000;
                                                        
                            // A field that hashes to this file's own bucket is treated as a word
                            // record. A mismatch is taken to mean the walk has passed the last
                            // word and is now reading the bytes of the lookup table.
                            if(the_hash == hash)
                            {
                                final long pointer_here = raf.getFilePointer();
                                if(trimmed_word.length() > 2 && trimmed_word.charAt(0) == 'a' && trimmed_word.charAt(1) == 'v')
                                {
                                    System.out.println(trimmed_word + " : " + pointer_here);
                                }
                                
                                boolean finished_word = false;
                                
                                while(!finished_word)
                                {
                                    // The pairs are read only to move the file pointer forward;
                                    // their values are not used.
                                    int url_id = raf.readInt();

                                    float rating = raf.readFloat();

                                    if(url_id == 0)
                                    {
                                        finished_word = true;
                                    }
                                }
                                
                            }
                            else
                            {
                                finished = true;
                                
                                // Stepping back 50 bytes leaves the pointer at the start of the
                                // mismatching field, which is taken as the table start.
                                raf.seek(raf.getFilePointer() - 50);
                            }
                        }
                        
                        System.out.println("");
                        System.out.println("*****************");
                        System.out.println("offset = " + raf.getFilePointer() + "(should be " + word_index_offset + ")");
                        System.out.println("*****************");
                        System.out.println("");
                        
                        // The found position replaces the stored one and is written back as a
                        // 4-byte int.
                        word_index_offset = (int)raf.getFilePointer();
                        
                        raf.seek(0);
                        raf.writeInt(word_index_offset);

                        raf.seek(word_index_offset);
                        
                        
                        finished = false;
                        // Entries are read until any exception occurs, normally the end of the
                        // file partway through an entry or at its start.
                        while(!finished)
                        {
                            try
                            {
                                String word = raf.readUTF();
                                int offset = raf.readInt();
                                
                                if(word.length() > 2 && word.charAt(0) == 'a' && word.charAt(1) == 'v')
                                {
                                    System.out.println(word+" : "+offset);
                                }
                            }
                            catch(Exception ex)
                            {
                                finished = true;
                            }
                        }
                        
                        raf.close();
                    }
                } 
            }
            else
            {
                // Any number of arguments other than one prints the usage line and does nothing
                // else.
                System.out.println("usage: VerifyIndex <hash = 0...999>");
            }
        }
        catch(Exception ex)
        {
            // Any failure, including a missing argument format or an I/O error, is only printed.
            ex.printStackTrace();
        }
    }
}
