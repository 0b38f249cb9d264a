/*
 * Turns a compressed record into HTML for display in a WebView. The constructor decompresses the
 * raw bytes and passes the text through a fixed chain of string rewrites: escaping stray less-than
 * signs, dropping palm closing and ppc tags, turning newlines into breaks, converting special
 * characters, wrapping <t> items in hanging-indent lists, mapping record markup to HTML, and
 * resolving inline images and image links to files from a resource bundle. Each step returns a new
 * string that feeds the next. The result and a flag for whether it holds a table are kept for the
 * getters. The rewrite helpers are indexOf scanning loops that copy unmatched text through
 * unchanged.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.videos.ContentVideo;

/**
 * Holds one decoded record page; all processing happens in the constructor and the object only
 * exposes getters afterwards.
 */
public class RecordPage {
	/**
	 * Markers the scanners search for; matching is exact and case-sensitive, so for example <IMG
	 * is not found.
	 */
	private static final String IMAGE_TAG_START = "<img";
	private static final String VIDEO_TAG_START = "<source type=\"video/mp4\"";
	private static final String IMAGE_TAG_LINK_START = "<a href=\"img:";
	private static final String VIDEO_TAG_LINK_START = "<source type=\"video/mp4\" src=\"vid:";
	/**
	 * Finished HTML, or the text "Problem with data" when no raw bytes were given.
	 */
	private String page;
	/**
	 * True when the text after special-character conversion contains "<table"; checked before the
	 * list and link rewrites add markup.
	 */
	private boolean hasTable;
	
	public RecordPage(Context context, int bundleNum, String imagePath, String data, int start, byte[] raw, boolean appendFont) {
		page = "";
		
		hasTable = false;
		
		// A null raw array skips every step, so getPage returns only the error text and hasTable
		// stays false.
		if (raw == null) {
			page = "Problem with data";
		} else {
			DeCompressor deCompressor = DeCompressor.getDecompressor(context, raw, start, appendFont);
			page = deCompressor.decompress(context, raw, start, 6);
			
			// Escaping runs before newlines become <br/> and before any other step adds tags, so
			// only markup present in the record itself is tested.
			page = fixLess(page);
			
			page = removePalm(page);
			
			page = page.replace("\n", "<br/>");
			
			page = deCompressor.convertSpecial(page);
			
			if (page.indexOf("<table") != -1) {
				hasTable = true;
			}
			
			page = fixHang(page);
			
			// depalmify turns <a l="app: links into <a href="img: links, the form
			// convertImageLinks searches for, so it has to come before that pass.
			page = depalmify(page);

			// Inline <img> tags are resolved first; link tags start with <a, not <img, so this
			// pass leaves them for convertImageLinks.
			page = loadInlineImages(context, page);
			page = convertImageLinks(context, page);
		}
	}
	
	/**
	 * Wraps each <t> item in a one-item list, choosing class hang when the item begins with a
	 * short entity, a bullet or an en dash and rescontent otherwise; every </t> then becomes
	 * </li></ul>.
	 */
	private String fixHang(String page) {
		int len = page.length();
		int startToken = page.indexOf("<t>");
		int next = 0;
		StringBuffer buff = new StringBuffer(page.length());
		
		while (startToken != -1) {
			buff.append(page.substring(next, startToken));
			// Two or fewer characters after the marker end the scan and copy the rest verbatim,
			// that <t> included, which keeps the lookahead at next in range.
			if (startToken + "<t>".length() + 2 >= len) {
				next = startToken;
				break;
			}
			next = startToken + "<t>".length();
			//a leading entity, bullet or dash gets a hanging indent
			if (page.charAt(next) == '&') {
				int end = page.indexOf(';', next);
				// An entity counts only if its semicolon lies within seven characters of the
				// ampersand; in "<t>&bull; x" the semicolon is five past it, giving class hang.
				// The entity up to the semicolon is appended here and the semicolon goes out with
				// the following copy.
				if (end > next + 7 || end == -1) {
					buff.append("<ul><li class=\"rescontent\">");
				} else {
					buff.append("<ul><li class=\"hang\">");
					buff.append(page.substring(next, end));
					next = end;	
				}
			} else if (page.charAt(next) == '\u2022' || page.charAt(next) == '\u2013') {
				buff.append("<ul><li class=\"hang\">");
				buff.append(page.substring(next, next + 1));
				next = next + 1;	
			} else if (page.charAt(next) == '<') {
				// An image placed right after the marker is copied whole, through its "/>", into
				// the item.
				if (page.indexOf("<img src=", next) == next) {
					int end = page.indexOf("/>", next);
					buff.append("<ul><li class=\"rescontent\">");
					buff.append(page.substring(next, end + 2));
					next = end + 3;
				} else {
					buff.append("<ul><li class=\"rescontent\">");
				}
			} else {
				buff.append("<ul><li class=\"rescontent\">");
			}
			
			//find next start token
			startToken = page.indexOf("<t>", next);
		}
		
		buff.append(page.substring(next));
		
		return buff.toString().replace("</t>", "</li></ul>");
	}

	/**
	 * This changes from a nicer format used in storing records 
	 * to a format that is WebView friendly. 
	 */
	private String convertImageLinks(Context context, String page) {
		int next;
		int start = 0;
		int end;
		StringBuilder returnPage;
		
		try {
			final int startLen = IMAGE_TAG_LINK_START.length();

			returnPage = new StringBuilder();
			
			next = 0;
			
			while (true) {
				start = page.indexOf(IMAGE_TAG_LINK_START, next);
				if (start == -1) {
					break;
				}
				returnPage.append(page.substring(next, start));
				
				//get the link data
				end = page.indexOf("</a>", start + startLen);
				// Single quotes become double quotes so either quoting style works below; the
				// length is unchanged, so start plus linkData.length() later lands just past </a>.
				String linkData = page.substring(start, end + "</a>".length()).replace('\'', '"');
				
				try {
					// Takes the first quoted value in the link, which is the href value including
					// its img: prefix.
					int startQuote = linkData.indexOf('"') + 1;
					String data = linkData.substring(startQuote, linkData.indexOf('"', startQuote));
	
					//split the url data into its parts
					String [] dataList = BundleImage.processImageUrl(data);
					// Only a three-part result is resolved, with the middle part parsed as the
					// bundle number; any other result leaves the link as found.
					if (dataList != null && dataList.length == 3) {
						//if any images failed to initialize, create a message
						StringBuilder messageBuff = new StringBuilder();
						ResourceBundle bundle = ResourceBundle.getResourceBundle(context, Integer.parseInt(dataList[1]));
						ContentImage image = bundle.createImage(context, dataList[0], dataList[1], dataList[2], messageBuff);
						// A failed image replaces the whole link with the bundle's error text
						// built from the parts and messageBuff.
						if (image == null) {
							returnPage.append(ResourceBundle.getImageErrorMessage(dataList, messageBuff));
						} else {
							// Keeps the opening <a ...> tag and replaces the link body with an
							// <img> of the resolved file.
							returnPage.append(linkData.substring(0, linkData.indexOf('>') + 1));
							returnPage.append("<img src=\"" + image.getFullFileName(context) + "\">");
							returnPage.append("</a>");
						}
					} else {
						returnPage.append(linkData);
					}
				} catch (IndexOutOfBoundsException e) {
					Log.e("ub", "RecordPage.convertImageLinks: " + e);
					returnPage.append(linkData);
				} catch (NumberFormatException e) {
					Log.e("ub", "RecordPage.convertImageLinks: " + e);
					returnPage.append(linkData);
				}
	
				next = start + linkData.length();
			}
			
			returnPage.append(page.substring(next));
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.convertImageLinks: " + e);
			return page;
		}
		
		return returnPage.toString();
	}
	
	/**
	 * This changes from a nicer format used in storing records 
	 * to a format that is WebView friendly. 
	 */
	private String convertVideoLinks(Context context, String page) {
		int next;
		int start = 0;
		int end;
		StringBuilder returnPage;
		
		try {
			final int startLen = VIDEO_TAG_LINK_START.length();

			returnPage = new StringBuilder();
			
			next = 0;
			
			while (true) {
				start = page.indexOf(VIDEO_TAG_LINK_START, next);
				if (start == -1) {
					break;
				}
				returnPage.append(page.substring(next, start));
				
				//get the link data
				end = page.indexOf("</video>", start + startLen);
				String linkData = page.substring(start, end + "</video>".length()).replace('\'', '"');
				
				try {
					int startQuote = linkData.indexOf('"') + 1;
					String data = linkData.substring(startQuote, linkData.indexOf('"', startQuote));
	
					//split the url data into its parts
					String [] dataList = BundleImage.processImageUrl(data);
					if (dataList != null && dataList.length == 3) {
						//if any videos failed to initialize, create a message
						StringBuilder messageBuff = new StringBuilder();
						ResourceBundle bundle = ResourceBundle.getResourceBundle(context, Integer.parseInt(dataList[1]));
						ContentVideo video = bundle.createVideo(context, dataList[0], dataList[1], dataList[2], messageBuff);
						if (video == null) {
							returnPage.append(ResourceBundle.getImageErrorMessage(dataList, messageBuff));
						} else {
							returnPage.append(linkData.substring(0, linkData.indexOf('>') + 1));
							returnPage.append("<source type=\"video/mp4\" src=\"" + video.getFullFileName(context) + "\">");
							returnPage.append("</video>");
						}
					} else {
						returnPage.append(linkData);
					}
				} catch (IndexOutOfBoundsException e) {
					Log.e("ub", "RecordPage.convertVideoLinks: " + e);
					returnPage.append(linkData);
				} catch (NumberFormatException e) {
					Log.e("ub", "RecordPage.convertVideoLinks: " + e);
					returnPage.append(linkData);
				}
	
				next = start + linkData.length();
			}
			
			returnPage.append(page.substring(next));
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.convertImageLinks: " + e);
			return page;
		}
		
		return returnPage.toString();
	}
	
	//remove </palm> closing tags and <ppc> tags
	private String removePalm(String page) {
		int start = page.indexOf("<palm>");
		int end;
		int next = 0;
		StringBuffer buff = new StringBuffer(page.length());
		
		while (start != -1) {
			buff.append(page.substring(next, start));
			end = page.indexOf("</palm>", start);
			// Copies from <palm> up to the closing tag, so the opening <palm> and its content stay
			// and only </palm> is skipped.
			buff.append(page.substring(start, end));
			next = end + "</palm>".length();
			start = page.indexOf("<palm>", next);
		}
		buff.append(page.substring(next));
		
		return buff.toString().replace("<ppc>", "").replace("</ppc>", "");	
	}
	
	//escape any < that does not start a tag
	private String fixLess(String page) {
		int start = page.indexOf('<');
		int next;
		StringBuffer buff = new StringBuffer(page);

		while (start != -1) {
			next = buff.indexOf(">", start + 1);
			int mid = buff.indexOf("<", start + 1);
			// A < is treated as text when no > follows it or another < comes first; "a < b <i>"
			// escapes the first one because the next < precedes the >.
			if (next == -1 || (mid != -1 && mid < next )) {
				buff.setCharAt(start, '&');
				buff.insert(start + 1, "lt;");
				// The < became &, so searching from the same index finds the next real <.
				start = buff.indexOf("<", start);
			} else if (buff.charAt(start + 1) < 'A' && buff.charAt(start + 1) != '/' ) {
				buff.setCharAt(start, '&');
				buff.insert(start + 1, "lt;");
				start = buff.indexOf("<", start);
			} else {
				start = buff.indexOf("<", next);
			}
		}
		
		return buff.toString();
	}
	
	//convert record markup to html
	public static String depalmify(String input) {
		// Order matters: the app: link form is replaced before the general <a l=" form, which
		// would otherwise turn it into ap:app:. The replacements are case-sensitive, so <s> gives
		// a subscript and <S> a superscript.
		return input
			.replace("<s>", "<sub>")
			.replace("<I>", "<b><i>")
			.replace("</I>", "</i></b>")
			.replace("</s>", "</sub>")
			.replace("<S>", "<sup>")
			.replace("</S>", "</sup>")
			.replace("<a l=\"app:", "<a href=\"img:")
			.replace("<a l=\"", "<a href=\"ap:")
			.replace("<col c=", "<font color=")
			.replace("</col>", "</font>");
	}
	
	/**
	 * Rewrites the src value of each <img tag to the full file name of the bundle image it names,
	 * keeping the rest of the tag; for <img src='x' alt=y> only x is replaced, and its quotes have
	 * become double quotes. Tags whose value does not split into three parts are copied as found.
	 */
	public static String loadInlineImages(Context context, String page) {
		int next;
		int start = 0;
		int end;
		StringBuilder returnPage;
		try {
			final int startLen = IMAGE_TAG_START.length();
			
			returnPage = new StringBuilder();
			
			next = 0;
			
			while (true) {
				start = page.indexOf(IMAGE_TAG_START, next);
				if (start == -1) {
					break;
				}
				
				returnPage.append(page.substring(next, start));
			
				//get the link data
				end = page.indexOf('>', start + startLen);
				String linkData = page.substring(start, end + 1).replace('\'', '"');
				
				try {
					// Searches for the first quote after "src", so attributes placed before src do
					// not supply the value.
					int startQuote = linkData.indexOf('"', linkData.indexOf("src")) + 1;
					int endQuote = linkData.indexOf('"', startQuote);
					String data = linkData.substring(startQuote, endQuote);

					//split the url data into its parts
					String [] dataList = BundleImage.processImageUrl(data);
					if (dataList != null && dataList.length == 3) {
						//if any images failed to initialize, create a message
						StringBuilder messageBuff = new StringBuilder();
						ResourceBundle bundle = ResourceBundle.getResourceBundle(context, Integer.parseInt(dataList[1]));
						ContentImage image = bundle.createImage(context, dataList[0], dataList[1], dataList[2], messageBuff);
						if (image == null) {
							returnPage.append(ResourceBundle.getImageErrorMessage(dataList, messageBuff));
						} else {
								returnPage.append(linkData.substring(0, startQuote));
								returnPage.append(image.getFullFileName(context));
								returnPage.append(linkData.substring(endQuote));
						}
					} else {
						returnPage.append(linkData);
					}
				} catch (IndexOutOfBoundsException e) {
					returnPage.append(linkData);
					Log.e("ub", "RecordPage.loadInlineImages: " + e);
				} catch (NumberFormatException e) {
					Log.e("ub", "RecordPage.loadInlineImages: " + e);
				}
	
				next = start + linkData.length();
			}
			
			returnPage.append(page.substring(next));
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.loadInlineImages: " + e);
			return page;
		}
			
		return returnPage.toString();
	}
	
	/**
	 * Works like loadInlineImages on mp4 source tags, but splits the value with processVideoUrl
	 * and resolves it through createVideo.
	 */
	public static String loadInlineVideos(Context context, String page) {
		int next;
		int start = 0;
		int end;
		StringBuilder returnPage;
		try {
			final int startLen = VIDEO_TAG_START.length();
			
			returnPage = new StringBuilder();
			
			next = 0;
			
			while (true) {
				start = page.indexOf(VIDEO_TAG_START, next);
				if (start == -1) {
					break;
				}
				
				returnPage.append(page.substring(next, start));
			
				//get the link data
				end = page.indexOf('>', start + startLen);
				String linkData = page.substring(start, end + 1).replace('\'', '"');
				
				try {
					int startQuote = linkData.indexOf('"', linkData.indexOf("src")) + 1;
					int endQuote = linkData.indexOf('"', startQuote);
					String data = linkData.substring(startQuote, endQuote);

					//split the url data into its parts
					String [] dataList = BundleImage.processVideoUrl(data);
					if (dataList != null && dataList.length == 3) {
						//if any videos failed to initialize, create a message
						StringBuilder messageBuff = new StringBuilder();
						ResourceBundle bundle = ResourceBundle.getResourceBundle(context, Integer.parseInt(dataList[1]));
						ContentVideo video = bundle.createVideo(context, dataList[0], dataList[1], dataList[2], messageBuff);
						if (video == null) {
							returnPage.append(ResourceBundle.getImageErrorMessage(dataList, messageBuff));
						} else {
								returnPage.append(linkData.substring(0, startQuote));
								returnPage.append(video.getFullFileName(context));
								returnPage.append(linkData.substring(endQuote));
						}
					} else {
						returnPage.append(linkData);
					}
				} catch (IndexOutOfBoundsException e) {
					returnPage.append(linkData);
					Log.e("ub", "RecordPage.loadInlineVideos: " + e);
				} 
				catch (NumberFormatException e) {
					Log.e("ub", "RecordPage.loadInlineVideos: " + e);
				}
	
				next = start + linkData.length();
			}
			
			returnPage.append(page.substring(next));
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.loadInlineImages: " + e);
			return page;
		}
			
		return returnPage.toString();
	}
	
	public String getPage() {
		return page;
	}
	
	public boolean getHasTable() {
		return hasTable;
	}

}
