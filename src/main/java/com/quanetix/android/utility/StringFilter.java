/*
 * Splits strings on a literal delimiter and strips a substring from every element of an array. The
 * split methods search with indexOf rather than a regular expression, so delimiters such as "." or
 * "|" need no escaping, and empty pieces are kept.
 */
package com.quanetix.android.utility;

import java.util.ArrayList;
import java.util.Vector;

//
// utility class that applies filtering logic to strings
// 
public class StringFilter
{
  public StringFilter()
    {
    } 

  /**
   * Works in place: each element of the passed array is overwritten with every occurrence of
   * stringToRemove removed, and the same array is returned.
   */
  public String[] remove( String[] strings, String stringToRemove )
    {
    for ( int i = 0; i < strings.length; i++ )
      {
      strings[i] = strings[i].replace( stringToRemove, "" );
      }
    return strings; 
    }

  public static ArrayList<String> getStringArrayList( String str, String delim )
    {
    return getStringArrayList( str, delim, false );
    }

  public static ArrayList<String> getStringArrayList( String str, String delim, boolean trim )
    {
    ArrayList<String> aStrings = new ArrayList<String>();

    int pos;
    int delimLen = delim.length();
    String first;

    // Each pass keeps the text before the next delimiter and continues after it; the remainder
    // after the last delimiter is added once the loop ends, so "a,,b," split on "," gives "a", "",
    // "b" and "".
    while ( true )
      {
      pos = str.indexOf( delim );
    
      if ( pos == -1 )
        break;

      if ( trim )
        first = str.substring( 0, pos ).trim();
      else
        first = str.substring( 0, pos );

      aStrings.add( first );
      str = str.substring( pos + delimLen );
      }

    if ( trim == true )
      {
      aStrings.add( str.trim() );
      }
    else
      {
      aStrings.add( str );
      }

    return aStrings;      
    }

  /**
   * Splits exactly like getStringArrayList without trimming, then copies the pieces into an array
   * of the same size.
   */
  public static String[] getStringArray( String str, String delim )
    {
    Vector<String> aStrings = new Vector<String>();

    int pos;
    int delimLen = delim.length();
    String first;

    while ( true )
      {
      pos = str.indexOf( delim );
    
      if ( pos == -1 )
        break;

      first = str.substring( 0, pos );
      aStrings.addElement( first );
      str = str.substring( pos + delimLen );
      }

    aStrings.addElement( str );

    String[] sa = new String[ aStrings.size() ];

    for ( int i = 0; i < aStrings.size(); i++ )
      {
      sa[i] = aStrings.elementAt( i );
      }

    return sa;      
    }
 }
