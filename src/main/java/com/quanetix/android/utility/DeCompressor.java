/*
 * Decodes compressed text records by walking a binary code tree one input bit at a time and
 * emitting the value stored at each leaf reached, then restarting at the root. The tables come
 * from a resource record loaded through ResourceDB, or, for resource number 0, from the built-in
 * lefto/righto tables, whose leaves stand for characters. getDecompressor reads the resource
 * number from the record, caches one instance per number, and callers then call decompress, which
 * picks the table-based or built-in walk. convertSpecial separately rewrites <g>...</g> spans
 * through the specials table.
 */
package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.HashMap;

public class DeCompressor {
  /**
   * Indexed by character code minus 33, so '!' (33) maps to entry 0; convertSpecial appends the
   * code's decimal digits for codes past the end.
   */
  private static final String[] specials = new String[] {
    
    // (0) 33-44
    "\u0391", "\u0392", "\u0393", "\u0394", "\u0395", "\u039C", "\u03A0", "\u03A3","\u03A5", "\u03A7", "\u03A9", "\u03B1",
    
    // (1) 45-56
    "\u03B2", "\u03B3", "\u03B4", "\u03B5", "\u03BC", "\u03C0", "\u03C3", "\u03C5", "\u03C7", "\u03C9", "<img src='app:30:171.gif'/>", "<img src='app:30:135.gif'/>",
    
    // (2) 57-68
    "\u25CF", "<img src='app:30:58.gif'/>", "<img src='app:30:59.gif'/>", "<img src='app:30:60.gif'/>", "\u25CF", "\u2248", "\u2260", "<img src='app:30:64.gif'/>", "\u00F8", "\u2265", "\u2264", "\u00B1",
    
    // (3) 69-80
    "\u221A", "\u2194", "\u2190", "\u2192", "\u2191", "\u2193",  "\u2026", "\u2013", "\u221A", "\u2642", "\u2640", "1/8",
    
    // (4) 81-92
    "\u215C", "\u215D", "\u215E", "1/5", "2/5", "4/5",  "\u00BC", "\u00BE", "1/3", "2/3", "\u00BD", " ", 
    
    // (5) 93-104
    " ", " ", " ", " ",  "<img src='app:30:97.gif'/>", "<img src='app:30:98.gif'/>", "<img src='app:30:99.gif'/>", "\u0101", "\u0103", "\u0113", "\u0115", "\u012B",
    
    // (6) 105-116
    "\u012D", "\u014D", "\u014F", "\u016B", "\u016D", "\u2032", "\u2033", " ", " ", " ", " ", " ",
    
    // (7) 117-129
    " ", " ", " ", "<img src='app:30:120.gif'/>", "\u25CA", "<img src='app:30:122.gif'/>", "<img src='app:30:123.gif'/>", " ", "<img src='app:30:125.gif'/>", "\u203A", "<img src='app:30:127.gif'/>", "<img src='app:30:128.gif'/>", "<img src='app:30:129.gif'/>", 
    
    // (8) 130-141
    "<img src='app:30:130.gif'/>", "<img src='app:30:131.gif'/>", "<img src='app:30:132.gif'/>", "<img src='app:30:133.gif'/>", "<img src='app:30:134.gif'/>", "<img src='app:30:135.gif'/>", "<img src='app:30:136.gif'/>", "<img src='app:30:137.gif'/>", "<img src='app:30:138.gif'/>", "I", "II",  "III", 
    
    // (9) 142-153
    "IV", "I", "II", "III", "IV", "I.", "II.", "III.", "IV.", "<img src='app:30:151.gif'/>", "<img src='app:30:152.gif'/>", "<img src='app:30:153.gif'/>",
    
    // (10) 154-165
    "<img src='app:30:154.gif'/>", "<img src='app:30:155.gif'/>", "<img src='app:30:156.gif'/>", " ", " ", " ",  "\u200A", "\u200A", "\u2009", "\u2008", "\u2007", "\u2006",
    
    // (11) 166-177
    "\u2005", "\u2004", "\u2003", "\u2002", "\u2001", "<img src='app:30:171.gif'/>", "\u2122", " ", " ", "<img src='app:30:175.gif'/>", "&#918", "&#950" ,
    
    // (12) 178-189
    "&#919", "&#951" , "&#920", "&#952" , "&#921", "&#953" , "&#923", "&#955" ,  "&#926", "&#958", "&#929", "&#961",
    
    // (13) 190-201
    "&#932", "&#964", "&#934", "&#966", "<img src='app:30:194.gif'/>", "&#936", "&#968;", "<img src='app:30:197.gif'/>", "<img src='app:30:198.gif'/>", "<img src='app:30:199.gif'/>", "<img src='app:30:200.gif'/>", "<img src='app:30:201.gif'/>",
    
    // (14) 202-213
    "<img src='app:30:202.gif'/>", "<img src='app:30:203.gif'/>", "<img src='app:30:204.gif'/>", "&#8730", "<img src='app:30:206.gif'/>", "<img src='app:30:207.gif'/>", "&#8734", "<img src='app:30:209.gif'/>", "<img src='app:30:210.gif'/>", "<img src='app:30:211.gif'/>", "<img src='app:30:212.gif'/>", "<img src='app:30:213.gif'/>",
    
    // (15) 214
    "&#8733;", 
  };
  
  
  /**
   * Child tables for the built-in tree used when the resource number is 0; an internal node i is
   * read at index i - num (num is 96 there), and entries below 96 are leaves.
   */
  private static int[] lefto = new int[] {
    1,  60, 63, 91, 95, 97, 98, 10, 101, 4, 103, 3, 105, 107, 30,     2, 58,  7, 57, 28, 113, 114, 74, 81, 59, 55, 15, 5, 
    118, 53, 90, 39, 120, 24, 40, 42,  47, 22, 124, 45, 21, 125, 37, 75, 126, 128, 129, 41, 16,  8, 132, 52, 35, 25, 
    134, 136, 138, 140, 13, 142, 144, 14, 147,  12, 87, 149, 151, 153, 71, 155, 157, 158, 160, 77, 85, 72,
    164, 165, 166, 167, 169, 83, 171, 79, 173, 73, 84, 176, 177, 179, 181, 0,  184, 186, 188,    0,
  };
  
  private static int[] righto = new int[] {
    32, 62, 64,  93, 96, 94, 99, 100, 102,  6, 31, 104, 106, 56, 49, 108,  109, 110, 111, 112, 29,
    11, 115,  61, 54, 116, 43, 117, 38, 27, 34, 119, 121, 122, 123, 23, 44, 36, 20, 26, 50,  46, 88,
    19, 127, 92, 48, 130, 131, 9,  18, 33, 133,  51, 135, 137, 139, 141, 17, 143, 145, 146, 86,  148,
    66, 150, 152, 89, 154, 156, 70, 159, 161, 80, 162, 163, 68, 67, 76,  168, 170, 
    82, 172, 78,  65, 174, 175, 69, 178, 180,  182, 183, 185, 187, 189, 0,
  };
  
  
  public static enum DecompressResult {
    SUCCESS, DCP_RES_NOT_FOUND, NOT_ENOUGH_PIPES, OUT_OF_BOUNDS
  }

  /**
   * Set by populateFromResource and by a failed walk; once not SUCCESS, decompress returns an
   * error string for this cached instance.
   */
  private DecompressResult error;
  
  /**
   * Shared cache keyed by the decimal text of the resource number, created lazily on first lookup;
   * failed loads are cached as well.
   */
  private static HashMap<String, DeCompressor> docDecompressors;

  /**
   * Parallel arrays of length num: leaf strings, child tables, and the per-leaf count of
   * characters added by special-mode expansion.
   */
  private String[] values;
  private int[] left, right, extra;
  private int num;
  
  /**
   * Stays -1 until populateFromResource runs; 0 selects the built-in tables in decompress.
   */
  private int resNumber = -1;
  private boolean special;
  
  /**
   * Loads the tables immediately, so the special flag given here decides how the values are built.
   */
  private DeCompressor(Context c, int number, boolean special) {
    this.special = special;
    populateFromResource(c, number);
  }
  
  /**
   * Only changes how a later populateFromResource builds values; strings already read keep the
   * form they were read with.
   */
  public void setSpecial(boolean special) {
    this.special = special;
  }
  
  public void setOldStyle(boolean old) {
  }

  
  /**
   * Replaces any earlier arrays, so a repopulated instance never mixes old and new tables.
   */
  private void initialize(int number) {
    num = number;
    values = new String[num];
    left = new int[num];
    extra = new int[num];
    right = new int[num];
  }

  
  public void populateFromResource(Context c, int resnum) {
    resNumber = resnum;
    // Number 0 loads nothing and only sets num so that leftOld and rightOld offset into the static
    // tables.
    if (resnum == 0) {
      num = 96;
      error = DecompressResult.SUCCESS;
    } else {
      ResourceRec rr = ResourceDB.getResourceDB(c).getResourceByID(c, resnum);
      if (rr == null)
        error = DecompressResult.DCP_RES_NOT_FOUND;
      else {
        error = DecompressResult.SUCCESS;
        populate(rr.getBlob());
      }
    }
  }
  
  
  /**
   * Layout read: byte 0 is skipped, bytes 1-2 give num, then num two-byte left entries, num
   * two-byte right entries, a third two-byte table, then num zero-terminated strings.
   */
  private void populate(byte[] buf) {
    int num = PalmHelper.getShort(buf[1], buf[2]);
    initialize(num);
    int k=3, j;
    
    for (j = 0; j < num; ++j, k += 2) left[j] = PalmHelper.getShort(buf[k], buf[k+1]);
    for (j = 0; j < num; ++j, k += 2) right[j] = PalmHelper.getShort(buf[k], buf[k+1]);
    // skip the next table of two-byte entries; the zero-terminated values follow it
    k += num * 2;
    for (j = 0; j < num; ++j) {
      extra[j] = 0;
      String v = "";
      int b = 0;
    	for (;k < buf.length; ++k) {
        b = ((int) buf[k]) & 0xFF;
        if (b == 0) break;
        // In special mode most bytes 128-191 become a numeric reference such as "&#130;", six
        // characters in place of one, hence extra[j] += 5 so the length limit in
        // decompressNoNumber still matches.
        if (special && b > 127 && b < 192 && !(b == 180 || b == 181 || b == 134 || b == 149 || b == 146 || b == 150 || b == 153 || b == 169 || b == 174)) {
          String s = "&#" + b + ";";
          extra[j] += 5;
          v += s;
        } else {
          // Outside that range a few byte values are replaced with other character codes before
          // being appended.
          if (b == 150) b = 8211;
          if (b == 153) b = 8482;
          if (b == 149) b = 8226;
          if (b == 134) b = 8224;
          if (b == 65429) b = 42;
          v += (char) b;
        }
     	}
      // Steps past the zero terminator so the next string starts on its first byte.
      ++k;
      values[j] = v;
    }
  }
  
  
  /**
   * Turns each "&#" followed by exactly three digits and one more character back into one char,
   * e.g. "&#130;" becomes (char) 130; the fixed offsets assume that form.
   */
  private String revertIt(String s) {
    int l = s.length();
    int x = s.indexOf("&#");
    StringBuffer sb = new StringBuffer(l);
    int z = 0;
    String t;
    while (x != -1) {
      sb.append(s.substring(z,x));
      // a reference too close to the end is copied unchanged
      if (x+5 >= l) {
        z = x;
        break;
      }
      t = s.substring(x+2,x+5);
      sb.append((char) Integer.parseInt(t));
      z = x+6;
      x = s.indexOf("&#",z);
    }
    sb.append(s.substring(z,s.length()));
    return sb.toString();
  }
  
  
  /**
   * Each character above 32 inside a <g> span is replaced by specials[code - 33]; characters 32
   * and below are dropped, and text outside spans is copied as is.
   */
  public String convertSpecial(String s) {
    int b = s.indexOf("<g>");
    if (b == -1) return s;
    int max = specials.length;
    StringBuffer sb = new StringBuffer(s.length());
    String t;
    int a = 0, e, i, j, v;
    char z;
    while (b != -1) {
      sb.append(s.substring(a,b));
      e = s.indexOf("</g>",b+1);
      if (e == -1) {
        // unclosed tag: the rest is copied unchanged
        a = b;
        break;
      }
      b += 3;
      t = s.substring(b,e);
      // Undoes special-mode references first, so (char) 130 reaches the loop and picks
      // specials[97].
      if (t.indexOf("&#") != -1) 
        t = revertIt(t);
      for (i = 0, j = t.length(); i < j; ++i) {
        z = t.charAt(i);
        if (z <= 32) continue;
        v = z - 33;
        if (v >= max)
          sb.append((int) z);
        else
          sb.append(specials[v]);
      }
      a = e + 4;
      b = s.indexOf("<g>",a);
    }
    sb.append(s.substring(a,s.length()));
    return sb.toString();
  }
  
  
  /**
   * The table-based walk starts two bytes later, past the two-byte resource number read by
   * getDecompressor.
   */
  public String decompress(Context c, byte[] buf, int start, int numPipes) {
    if (resNumber != 0) {
      if (error != DecompressResult.SUCCESS) return "$Error$:Problem Decompressing";
      return decompressNoNumber(buf, start + 2, numPipes);
    } else 
      return decompressOld(buf, start, numPipes);
  }
  
  
  private String decompressNoNumber(byte[] buf, int start, int numPipes) {
    // Internal nodes are numbered num and up, stored at index node - num; top - num = num - 2 is
    // the root. With num = 4 the walk starts at index 2, a child of 5 moves to index 1, and a
    // child below 4 is a leaf.
    int top = (num-1)*2, i;
    // zz is the output length from the first two bytes; it grows by extra[y] as expanded leaves
    // are appended.
    int zz = PalmHelper.getShort(buf[start], buf[start+1]);
    ++start;
    StringBuffer str = new StringBuffer(zz);
	  int b = 0, z = 0, m = 0, y = top;
    // walk the left/right tables one bit per step, most significant bit first
    while (true) {
      // Bits are read most significant first: z runs 128, 64 ... 1, then reaching 0 loads the next
      // byte, which also loads the first byte on entry.
      z = z/2;
      if (z == 0) {
        ++start;
        b = buf[start];
        z = 128;
      }
      y -= num;
      // A node number above 2 * num ends the walk with the output set to length zz.
      if (y > num) {
        str.setLength(zz);
        break;
      }
      if ((b & z) == 0) y = right[y];
      else 
        y = left[y];
      if (y < num) {
        try {
          str.append(values[y]);
          zz += extra[y];
          i = values[y].indexOf('|');
          while (i != -1) {
            // m counts '|' across every leaf emitted so far; reaching numPipes sets the length to
            // zz, which makes the check below end the walk.
            if (++m == numPipes) {
              str.setLength(zz); 
              break;
            }
            i = values[y].indexOf('|', ++i);
          }
        } catch (Exception e) {
          error = DecompressResult.OUT_OF_BOUNDS;
          return "$Error$:Problem Decompressing";
        } 
        // Returns to the root for the next symbol until the target length is met.
        if (str.length() < zz) {
          y = top;
        } else {
          str.setLength(zz);
          break;
        }
      }
    }
    return str.toString();
  }
  
  
  private int leftOld(int i) {
    return lefto[i-num];
  }
  
  
  private int rightOld(int i) {
    return righto[i-num];
  }
  
  
  /**
   * Built-in leaves map to character codes from 32 up, so leaf 65 gives 'a'; leaf 95 gives 127,
   * written as a newline.
   */
  private final char value(int i) {
    return (char) (i+32);
  }
  
  
  private String decompressOld(byte [] buf, int start, int numPipes) {
    // The output length is read from four bytes; start += 3 plus the increment in the loop moves
    // to the first bit byte after it, and the first step reads righto[94] or lefto[94] since top
    // is 190 when num is 96.
    int top = (num-1)*2, z, i, j = 0;
    z = PalmHelper.getInt(buf[start], buf[start+1], buf[start+2], buf[start+3]);
    start += 3;
    StringBuffer str = new StringBuffer(z+1);
    i = top;
    int m = 0, pipes = 0, k2 = 0;
    while (true) {
      j = j/2;
      if (j == 0) {
        ++start;
        m = buf[start];
        j = 128;
      }
      if ((m & j) == 0) i = rightOld(i);
      else i = leftOld(i);
      if (i < num) {
        if (value(i) == 127) str.append('\n');
        else 
        if (value(i) == '|') {
          str.append(value(i));
          if (++pipes == numPipes) break;
        } else 
          str.append(value(i));
        ++k2;
        // Ends after z characters or after the numPipes-th '|', whichever comes first; the checks
        // follow the append, so the last symbol is kept.
        if (k2 >= z) break;          
        i = top;
      }
    }
    return str.toString();
  }
  
  
  public int getResourceNumber() {
    return resNumber;
  }

  
  /**
   * Reads the resource number at start; a cached instance gets only its special flag updated and
   * is not reloaded.
   */
  public static DeCompressor getDecompressor(Context c, byte[] buf, int start, boolean special) {
    int x = PalmHelper.getShort(buf[start], buf[start+1]);
    String key = ""+x;
    if (docDecompressors == null) docDecompressors = new HashMap<String, DeCompressor>();
    DeCompressor decompressor;
    if (docDecompressors.containsKey(key)) {
      decompressor = docDecompressors.get(key);
      decompressor.setSpecial(special);
    } else {
      decompressor = new DeCompressor(c, x, special);
      docDecompressors.put(key, decompressor);
    }
    return decompressor;
  }
  

  
  public DecompressResult getError() {
    return error;
  }
    
  
}
