package com.quanetix.android.medline;

/**
 * One share/export format of a citation: the label shown in the list, the format name the server's
 * ecittext call takes, and the file extension of the shared file.
 */
public class MedlineFormat {
	private String item;
	private String format;
	private String extension;

	/**
	 * There are no setters, so the three values stay as given. None of them is checked for null.
	 */
	public MedlineFormat(String item, String format, String extension) {
		this.item = item;
		this.format = format;
		this.extension = extension;
	}

	public String getItem() {
		return item;
	}

	public String getFormat() {
		return format;
	}

	public String getExtension() {
		return extension;
	}
}
