/*
 * Turns hex-encoded objects found in RTF text into binary files, and writes a binary file out as
 * hex text. extractOLE reads an RTF file into one string and passes it to extractDoc and then to
 * the string form of extractWMF. The three decoders share one loop: getHex turns each
 * non-whitespace character into a nibble, two nibbles form a byte, and bytes are collected in a
 * 100-byte buffer that is written through a FileChannel when full and once more at the end.
 * DOCToHex runs the other way, writing two hex characters per input byte to a caller-supplied
 * writer.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.RLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class RTFHandler {

  /**
   * Hex text that extractDoc looks for; decoding starts at its first occurrence, so these
   * characters become the first bytes of the output file.
   */
  private static String docstart = "d0cf11e0";
  
   /**
    * Maps one hex digit to 0 through 15, case-insensitively, e.g. 'B' gives 11; any other
    * character, including backslash or brace, throws.
    */
   private static byte getHex(char c) throws Exception {
    if (c >= '0' && c <= '9') {
      return (byte) (c - '0');
    }else if (c >= 'a' && c <= 'f') {
      return (byte) (10 + (c - 'a'));
    }else if (c >= 'A' && c <= 'F') {
      return (byte) (10 + (c - 'A'));
    }else{
      throw new Exception("invalid char");
    }
  }
  
  /**
   * readLine drops line breaks, so hex split across lines becomes one continuous run. If
   * extractDoc throws, the exception propagates and the WMF output at path2 is not written.
   */
  public static void extractOLE(File file,String path,String path2) throws Exception {
    StringBuffer sb = new StringBuffer();
    FileReader fr = new FileReader(file);
    BufferedReader br = new BufferedReader(fr);
    while(br.ready()) {
      sb.append(br.readLine());
    }
    br.close();
    fr.close();
    extractDoc(sb.toString(), path);
    extractWMF(sb.toString(), path2);
  }
  
  /**
   * Line-by-line decoder for the first wmetafile8 picture in the file; errors inside the loop are
   * only printed, and all four streams are closed in finally.
   */
  public static void extractWMF(File rtf,String path)  throws FileNotFoundException {
    FileReader fr = new FileReader(rtf);
    BufferedReader br = new BufferedReader(fr);
    File f = new File(path);
    FileOutputStream fos = new FileOutputStream(f);
    FileChannel fc = fos.getChannel();
    try {
      // started: 0 = searching for the picture, 1/2 = header line found, 3 = following lines
      byte started = 0;
      String st;
      String th = null;
      boolean high = true;
      byte b = 0;
      while(br.ready()) {
        String s = br.readLine();  
        st = s;
        int start = 0;
        // The picture body begins after the first space following "wmetafile8". Later lines are
        // read as hex up to the first "}", which ends the picture, and reading then stops.
        if (started == 0) {
          start = s.indexOf("wmetafile8");
          if (start >-1) {
            started = 1;
            // Skips the ten characters of "wmetafile8". For "\pict\wmetafile8\picw100 0a1b" the
            // match is at 6, start becomes 16, the space is at 24, and th is " 0a1b", which
            // decodes to the bytes 0x0A 0x1B.
            start +=10;
            if (s.indexOf(" ",start) > -1 && started == 1) {
              started = 2;
              start = s.indexOf(" ",start);
            }
            if (start < s.length()) {
              th = s.substring(start,s.length());
            }
          }
        }else if (started >= 1) {
          // Any line after the header line moves to state 3, whether or not a space followed the
          // marker.
          started = 3;
        } 
        if (started > 2){
          if (s.indexOf("}") > -1) {
            th = s.substring(0,s.indexOf("}"));
          }else{
            th = s;
          }
        }
        if (th != null && started != 0) {
          th = th.replace("\n", "");
          th = th.replace("\r", "");
          // All spaces are removed before decoding, so a backslash sets ignore for the rest of th
          // unless a tab or other remaining whitespace character follows it.
          th = th.replace(" ", "");
          int pos = start;
          // The buffer and its position restart for each line, but high and b carry over, so an
          // odd digit at the end of one line pairs with the first digit of the next.
          byte[] temp = new byte[100];
          short bpos = -1;
          boolean ignore = false;
          for (int i = 0; i < th.length(); i++) {
            char c = th.charAt(i);
            if (c == '\\') {
              ignore = true;
            }
            if (Character.isWhitespace(c)) {
              ignore = false;
              continue;
            }
            if (!ignore) {
              if (high) {
                // The digit times 16 is the high nibble; the low nibble is ORed in next, e.g. 'f'
                // then '0' gives 0xF0.
                b = (byte) (00 + (16 * getHex(c)));

              } else {
                b = (byte) (b | getHex(c));
                bpos++;
                temp[bpos] = b;
                if (bpos == 99) {
                  bpos = -1;
                  fc.write(ByteBuffer.wrap(temp));
                }

              }
              high = !high;
            }

          }
          if (bpos > -1) {
            fc.write(ByteBuffer.wrap(Arrays.copyOf(temp, bpos + 1)));
          }
        }
        // Reading stops after the first line in state 3 that holds "}"; the text after it on that
        // line is never decoded.
        if (started > 2 && s.indexOf("}") > -1) {
          break;
        }
          
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        br.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      try {
        fc.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      try {
        fos.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      try {
        fr.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }
  
    
  /**
   * Decodes from the first space after "\pict\wmetafile8\" up to the next "}" or the end of the
   * string. The output file is only created when both the marker and a space are found. Whitespace
   * is skipped, but any other non-hex character makes getHex throw, and the catch only prints it.
   */
  public static void extractWMF(String rtf,String path) {
    File f = new File(path);
    try {
      int start = rtf.indexOf("\\pict\\wmetafile8\\");
      if (start > -1){
        start = rtf.indexOf(' ',start);
      }
      if (start > -1) {
        int end = rtf.indexOf("}", start);
        if (end == -1) {
          end = rtf.length();
        }
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel fc = fos.getChannel();
        int pos = start;
        boolean high = true;
        byte b;
        byte[] temp = new byte[100];
        short bpos = -1;
        b = 0;
        while (pos < end) {
          char c = rtf.charAt(pos);
          pos++;
          if (Character.isWhitespace(c)) {
            continue;
          }
          if (high) {
            b = (byte) (00 + (16 * getHex(c)));
          } else {
            b = (byte) (b | getHex(c));
            bpos++;
            temp[bpos] = b;
            if (bpos == 99) {
              bpos = -1;
              fc.write(ByteBuffer.wrap(temp));
            }
            
          }
          high = !high;
        }
        if (bpos > -1) {
          fc.write(ByteBuffer.wrap(Arrays.copyOf(temp, bpos + 1)));
        }
        fc.close();
        fos.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Unlike the WMF decoder, decoding begins at the signature itself and runs to the next "}" or
   * the end. A missing signature or a non-hex character throws an Exception that is not an
   * IOException, so it passes the catch and reaches the caller.
   */
  public static void extractDoc(String rtf,String path) throws Exception {
    File f = new File(path);
    try {
      int start = rtf.indexOf(docstart);
      if (start < 0) {
        throw new Exception("rtf does not contain an word doc");    
      }
      int end = rtf.indexOf("}", start);
      if (end == -1) {
        end = rtf.length();
      }
      FileOutputStream fos = new FileOutputStream(f);
      FileChannel fc = fos.getChannel();
      int pos = start;
      boolean high = true;
      byte b;
      byte[] temp = new byte[100];
      short bpos = -1;
      b = 0;
      while (pos < end) {
        char c = rtf.charAt(pos);
        pos++;
        if (Character.isWhitespace(c)) {
          continue;
        }
        if (high) {
          b = (byte) (00 + (16 * getHex(c)));
        } else {
          b = (byte) (b | getHex(c));
          bpos++;
          temp[bpos] = b;
          if (bpos == 99) {
            bpos = -1;
            fc.write(ByteBuffer.wrap(temp));
          }
            
        }
        high = !high;
      }
      if (bpos > -1) {
        fc.write(ByteBuffer.wrap(Arrays.copyOf(temp, bpos + 1)));
      }
      fc.close();
      fos.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Reads the file in 100-byte chunks and writes each byte as two hex characters. The writer is
   * neither flushed nor closed here, so the caller owns it.
   */
  public static void DOCToHex(File file,BufferedWriter bw) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file); 
      FileChannel ch = fis.getChannel();
      ByteBuffer buffer = ByteBuffer.allocate(100);
      int noOfBytesRead = ch.read(buffer);
      int cnt = 0;
      while (noOfBytesRead != -1) {
        RLogger.logInfo("Number of bytes read: " + noOfBytesRead);
        buffer.flip();
        while(buffer.hasRemaining()){
          bw.write(Hex.encodeHexString(new byte[] {buffer.get()}));
          cnt+=2;
          // cnt persists across chunks, so every 78 characters (39 bytes) are followed by "\r\r\n"
          // regardless of chunk boundaries; a partial last line gets no line ending.
          if (cnt == 78) {
            bw.write("\r\r\n");
            cnt = 0;
          }
        }
        buffer.clear();
        noOfBytesRead = ch.read(buffer);
      }
      ch.close();
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
       e.printStackTrace();
     }
    }
  }
  
}
