/*
 * Holds the background and font color of one section heading and supplies fixed default colors for
 * heading levels 0 to 3. A new instance starts with the level 0 colors. setBackgroundColorForLevel
 * and setFontColorForLevel replace them with another level's defaults through the static lookup
 * methods, which fall back to level 0 for any level outside 0..3. Highlight defaults come only
 * from the static lookup and are not stored per instance. isHex checks that a color string is a
 * hash followed by six to eight hex digits.
 */
package com.quanetix.android.utility;

//
// A single H2 section on the content page
// 
public class SectionLevelStyle {
 // vars
  public static final int MAX_NUM_LEVELS = 4;
  /**
   * Instance colors start at the level 0 defaults; the static constants they read are initialized
   * before any instance exists.
   */
  private String backgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
  private String fontColor = LEVEL_0_DEFAULT_FONT_COLOR;
  // patterns
  final private String LEVEL_0_BACKGROUND_PATTERN = "h2.h\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_0_FONT_PATTERN = "h2.h\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  /**
   * Each pattern targets the CSS rule of one heading class (h2.h, h2.h2, h2.h3 and h2.h4 for
   * levels 0 to 3). [^}]* keeps the search inside that rule's braces, and group 1 captures the
   * color value after the colon, stopping at whitespace or a semicolon.
   */
  final private String LEVEL_1_BACKGROUND_PATTERN = "h2.h2\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_1_FONT_PATTERN = "h2.h2\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_2_BACKGROUND_PATTERN = "h2.h3\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_2_FONT_PATTERN = "h2.h3\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_3_BACKGROUND_PATTERN = "h2.h4\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  final private String LEVEL_3_FONT_PATTERN = "h2.h4\\s*\\{[^}]*[^background-]color\\s*:\\s*([^\\s;]*)";  // matcher.group( 1 )
  
  // level 0
  private static final String LEVEL_0_DEFAULT_BACKGROUND_COLOR = "#62798f";
  private static final String LEVEL_0_DEFAULT_FONT_COLOR = "#FFFFFF";
  /**
   * Level 0 highlight is the only default written with eight hex digits; isHex accepts both this
   * and the six-digit form.
   */
  private static final String LEVEL_0_DEFAULT_HIGHLIGHT_COLOR = "#FFFFFF00";
    
  // level 1
  private static final String LEVEL_1_DEFAULT_BACKGROUND_COLOR = "#eff1f4";
  private static final String LEVEL_1_DEFAULT_FONT_COLOR = "#314d74";
  private static final String LEVEL_1_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
    
  // level 2
  private static final String LEVEL_2_DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
  private static final String LEVEL_2_DEFAULT_FONT_COLOR = "#62798f";
  private static final String LEVEL_2_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
    
  // level 3
  private static final String LEVEL_3_DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
  private static final String LEVEL_3_DEFAULT_FONT_COLOR = "#314d74";
  private static final String LEVEL_3_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";

// getter methods
  public String getBackgroundColor() {
    return backgroundColor;
    }

  public String getFontColor() {
    return fontColor;
    }

// setter methods
  public void setFontColorForLevel( int level ) {
    // Any level outside 0..3, for example 7 or -1, yields the level 0 font color rather than an
    // error.
    fontColor = getDefaultFontColor( level );
    }

  public void setBackgroundColorForLevel( int level ) {
    backgroundColor = getDefaultBackgroundColor( level );
    }

// static methods
  public static boolean isHex( String s ) {
    // The whole string must match, so "#abc" and "FFFFFF" fail while "#FFFFFF00" passes; seven
    // digits also pass because the quantifier is a range.
    return s.matches( "#[0-9a-fA-F]{6,8}" );
    }
    
  public static String getDefaultBackgroundColor( int i ) {
    String result = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
    switch ( i ) {
      case 0:
        // do nothing
        break;
      case 1:
        result = LEVEL_1_DEFAULT_BACKGROUND_COLOR;
        break;
      case 2:
        result = LEVEL_2_DEFAULT_BACKGROUND_COLOR;
        break;
      case 3:
        result = LEVEL_3_DEFAULT_BACKGROUND_COLOR;
        break;
      default:
        // do nothing
      }
    return result;
    }

  public static String getDefaultFontColor( int i ) {
    String result = LEVEL_0_DEFAULT_FONT_COLOR;
    switch ( i ) {
      case 0:
        // do nothing
        break;
      case 1:
        result = LEVEL_1_DEFAULT_FONT_COLOR;
        break;
      case 2:
        result = LEVEL_2_DEFAULT_FONT_COLOR;
        break;
      case 3:
        result = LEVEL_3_DEFAULT_FONT_COLOR;
        break;
      default:
        // do nothing
      }
    return result;
    }

  public static String getDefaultHighlightColor( int i ) {
    String result = LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
    switch ( i ) {
      case 0:
        // do nothing
        break;
      case 1:
        result = LEVEL_1_DEFAULT_HIGHLIGHT_COLOR;
        break;
      case 2:
        result = LEVEL_2_DEFAULT_HIGHLIGHT_COLOR;
        break;
      case 3:
        result = LEVEL_3_DEFAULT_HIGHLIGHT_COLOR;
        break;
      default:
        // do nothing
      }
    return result;
    }
  }
