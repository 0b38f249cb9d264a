package com.quanetix.android.utility;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PalmHelper {
	
	private static final String TAG = "UB_PalmHelper";

	/**
	 * Reads four bytes at pos as a big-endian int: 00 00 01 02 gives 258.
	 */
	public static final int syncHHToHostDWord(byte[] r, int pos) {
		return getInt(r[pos], r[pos+1], r[pos+2], r[pos+3]);
	}
	
	public static final int getInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking keeps a byte like 0xFF at 255 instead of sign-extending to -1 across the higher
		// bits. A first byte of 0x80 or more gives a negative result.
		int i0 = (b0 & 0xff);
		int i1 = (b1 & 0xff);
		int i2 = (b2 & 0xff);
		int i3 = (b3 & 0xff);
		
		int value = (i0 << 24) | (i1 << 16) | (i2 << 8) | i3;
		
		return value;
	}
	
	/**
	 * Expects exactly four characters; longer input returns -1. The low byte of each character is
	 * used, the last character as the high byte, so codes 1, 0, 0, 0 give 1.
	 */
	public static final int getInt(String obfuscatedString) {
		
		if(obfuscatedString.length() > 4) {
			return -1;
		}
		else {
			return getInt((byte)(obfuscatedString.charAt(3)), (byte)(obfuscatedString.charAt(2)), (byte)(obfuscatedString.charAt(1)), (byte)(obfuscatedString.charAt(0)));
		}
		
	}
	
	public static final int getShort(byte b0, byte b1) {
		int i0 = (b0 & 0xff);
		int i1 = (b1 & 0xff);
		
		// Always 0 to 65535, never negative.
		int value = (i0 << 8) | i1;
		
		return value;
	}
	
	/**
	 * Inverse of syncHHToHostDWord: 258 is written as 00 00 01 02.
	 */
	public static final void syncHostToHHDWord(byte[] r, int pos, int i) {
		r[pos+3] = (byte) i;
		r[pos+2] = (byte)(i>>8);
		r[pos+1] = (byte)(i>>16);
		r[pos] = (byte)(i>>24);
	}
	
	/**
	 * Reads up to the first zero byte or the array end. Each byte is cast sign-extended, so bytes
	 * of 0x80 and up become chars U+FF80 to U+FFFF.
	 */
	public static String getString(byte[] b, int pos) {
		StringBuffer sb = new StringBuffer(b.length - pos);
				
		while (pos < b.length) {
			if(b[pos] == 0) {
				break;
			}
			
			sb.append((char)b[pos]);
			pos++;
		}
		
		return sb.toString();
	}
	
	/**
	 * Exactly numBytes bytes, zeros included, or fewer at the array end.
	 */
	public static String getString(byte[] b, int pos, int numBytes) {
		StringBuffer sb = new StringBuffer(numBytes);
		for (int i = pos; i < b.length; i++) {
			if ((i - pos) < numBytes) {
				sb.append((char)b[i]);
			} else {
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * "a[b]c" with "[" and "]" gives "b". Returns "" when either marker is missing; the trailer is
	 * sought only after the leader.
	 */
	public static String getStringBetween(String fullStr, String leadStr, String trailStr) {
		int s = 0;
		int e = 0;
		
		s = fullStr.indexOf(leadStr);
		
		if (s == -1) return "";
		
		s = s + leadStr.length();
		e = fullStr.indexOf(trailStr, s);
		
		if (e == -1) return "";
		
		return fullStr.substring(s, e);
	}
	
	static int putString(String str, byte[] buf, int offset) {
		return putString(str, buf, offset, (byte) 0);
	}
	
	/**
	 * Writes the low byte of each char, then term only if room remains. Returns the offset after
	 * the last byte written. The caller must size buf for the whole string.
	 */
	public static int putString(String str, byte[] buf, int offset, byte term) {
				
		for(int i=0; i<str.length(); i++) {
			buf[offset++] = (byte)((str).charAt(i));
		}
		
		// String termination
		if (offset < buf.length)
			buf[offset++] = term;
		
		return offset;
	}
	
	/**
	 * This method will return partial string value 
	 * from the String 'source' string according to the 
	 * specified length which is passed in part in 
	 * parameter 'len'. The string passed in part will 
	 * be truncated at the end.
	 * @param source String
	 * @param len int
	 * @return String
	 */
	public static String restrictStrLength(String source, int len ) {		
		String str = "";		
		if (source.isEmpty()) {
			return str;
		}				
		int subLength = source.length() >= len ? len : source.length();					
		str = source.substring(0, subLength);		
		return str;
	}
	
	/**
	 * This function find and returns the count of occurrence of sub string in a string
	 * @param string
	 * @param subString
	 * @return number of occurrences, 0 if either string is empty
	 */
	public static int countSubStrInStr(String string, String subString) {
		if (string.isEmpty() || subString.isEmpty())
			return 0;
		int subStrLength = subString.length();
		// Counts non-overlapping matches: "aaa" and "aa" give (3 - 1) / 2 = 1.
		int noSubs = (string.length() - string.replace(subString, "").length()) / subStrLength;
		return noSubs;
	}
	
	
	/**
	 * Returns source JSON-escaped without quotes: a"b becomes a\"b. The first colon in {"str":...}
	 * follows the key, so the cut runs from the value's opening quote to its closing one. output
	 * is returned only if put throws.
	 */
	public static String convertStringToJSONSafe(String source, String output) {
		
		JSONObject json_obj = null;
		try {
			
			json_obj = new JSONObject();
			String suround_token = "str";
			
			json_obj.put(suround_token, source);
			output = json_obj.toString();
			
			int fi = -1;
			int li = -1;

			fi = output.indexOf(':');
			if(fi != -1) {
				fi = output.indexOf('"', fi);
			} 

			li = output.lastIndexOf('"');

			if(fi != -1 && li != -1) {
				output = output.substring(fi + 1, li);
			}			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		return output;
				
	}
	
	/**
	 * Get first regex group result
	 *
	 */
	public static String getRegExGroup(String regex, String string) {
        // The regex must have at least one capturing group; group 1 can be null if it took no part
        // in the first match.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(string);

        if(m.find()) {
            return m.toMatchResult().group(1);
        }

        return null;
    }
	
	public static String makePlaceholders(int len) {
		
	    if (len < 1) {
	        // It will lead to an invalid query anyway ..
	        throw new RuntimeException("No placeholders");
	    } else {
	        // Exact capacity: 3 gives "?,?,?", five chars.
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}
	
	public static String[] toStringArray(ArrayList<String> arr) {
 
	    // declaration and initialise String Array
	    String arr_items[] = new String[arr.size()];

	    // ArrayList to Array Conversion
	    for (int j = 0; j < arr.size(); j++) {
	        arr_items[j] = arr.get(j);
	    }

	    return arr_items;
	}
}
