package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.videos.ContentVideo;
import com.quanetix.android.videos.SQLStyleVideo;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Only one decoded bundle is kept, as a static instance. bundleMap maps a file name to a
 * ResourceBundleRec (images, video), a String (HTML, XML, CSS) or a Properties object.
 */
public class ResourceBundle
{
	private static ResourceBundle instance = null;
	private Hashtable<String, Object> bundleMap = new Hashtable<String, Object>();
	
	// hashtable for caching ContentImage objects
	private Hashtable<String, ContentImage> imagecache = new Hashtable<String, ContentImage>();
	private Hashtable<String, ContentVideo> videoCache = new Hashtable<String, ContentVideo>();
	private int id;				// may be unused for CALC, INT, etc.
	private String extra;		// may be unused for VIEW
	private String type;		// may be unused for VIEW
	private boolean error;
	
	private static final int	CQ_HTML = 1,
	CQ_XML = 2,
	CQ_BITMAP = 3,
	CQ_JPEG = 4,
	CQ_GIF = 5,
	CQ_PNG = 13,
	CQ_PROP = 14,
	CQ_TIF = 15,
	CQ_CSS = 16,
	CQ_MP4 = 17;
	private enum DataType { NONE, HTML, XML, BMP, JPEG, GIF, PNG, PROP, TIF, CSS, MP4 };
	
	/**
	 * The cached instance is reused only when its ID matches; otherwise it is rebuilt and its
	 * image and video caches go with it. init() sets the stored ID from the record found.
	 */
	public static ResourceBundle getResourceBundle(Context context, int id) {
		if (instance != null)
		{
			if (instance.getID() != id)
				instance = null;
		}
		if (instance == null)
		{
			instance = new ResourceBundle(context, id);
		}
		return instance;
	}
	/**
	 * Used for resources not in the VIEW section, such as CALC, INT, etc.
	 * Passes in the extra text and type to locate this particular resource in resourcedb.
	 */
	public static ResourceBundle getResourceBundle(Context context, String extra, String type) {
		// extra must be non-null. An instance built by ID has a null extra, so it is always
		// rebuilt here.
		if (instance != null)
		{
			if (!extra.equals(instance.getExtra()) || !type.equals(instance.getType()))
				instance = null;
		}
		if (instance == null)
		{
			instance = new ResourceBundle(context, extra, type);
		}
		return instance;
	}
	public int getID()
	{
		// used for VIEWS so that getResourceBundle knows when to re-init
		return id;
	}
	private String getExtra() {
		// used for non-VIEW resources so that getResourceBundle knows when to re-init
		return extra;
	}
	private String getType() {
		// used for non-VIEW resources so that getResourceBundle knows when to re-init
		return type;
	}
	// bundle map record
	class ResourceBundleRec
	{
		public int file;
		public int offset;
		public int size;
		public DataType type;
		ResourceBundleRec(int f, int o, int s, DataType dt)
		{
			file = f;
			offset	= o;
			size = s;
			type = dt;
		}
		
	}


	private ResourceBundle(Context context, int resourceID)
	{
		id = resourceID;
		extra = null;
		type = null;
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resourceID);
		init(context, rec);
	}
	private ResourceBundle(Context context, String extra, String type)
	{
		id = 0;
		this.extra = extra;
		this.type = type;
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByExtra(context, extra, type);
		init(context, rec);
	}
	/**
	 * Unknown codes become NONE. init() keeps such entries only when the name ends in "css".
	 */
	private DataType getDataType(int type)
	{
		DataType dt = DataType.NONE;
		switch (type)
		{
		case CQ_HTML:
			dt = DataType.HTML;
			break;
		case CQ_XML:
			dt = DataType.XML;
			break;
		case CQ_JPEG:
			dt = DataType.JPEG;
			break;
		case CQ_GIF:
			dt = DataType.GIF;
			break;
		case CQ_BITMAP:
			dt = DataType.BMP;
			break;
		case CQ_PNG:
			dt = DataType.PNG;
			break;
		case CQ_PROP:
			dt = DataType.PROP;
			break;
		case CQ_TIF:
			dt = DataType.TIF;
			break;
		case CQ_CSS:
			dt = DataType.CSS;
			break;
		case CQ_MP4:
			dt = DataType.MP4;
			break;
		}
		return dt;
	}
	/**
	 * Layout: a version byte, a 4-byte entry count, and one more byte when the version is above 1.
	 * Each entry then has a 2-byte offset, a 2-byte type, a 2-byte size, a resource ID offset byte
	 * (version above 1 only) and a null-terminated name. error stays true when there is no record
	 * or blob, or when reading runs past the data.
	 */
	private void init(Context context, ResourceRec rec)
	{
		error = true;
		if (null == rec)
			return;
		byte[] data = rec.getBlob();
		id = rec.getIDasInt();
		if (null == data)
			return;
		int point = 0;
		// Java evaluates arguments left to right, so the count is taken from bytes 1..4.
		int recversion = data[point++],
		recsize = PalmHelper.getInt(data[point++], data[point++], data[point++], data[point++]);
		if (recversion > 1)
			++point;		// skip useless byte
		byte[] extrablob = null;
		ResourceRec	extraRec = null;
		ResourceDB rdb = ResourceDB.getResourceDB(context);
		try
		{
			// recsize comes from the data itself. A short blob throws out of bounds below, leaving
			// error true and bundleMap partly filled.
			for (int count = 0; count < recsize; ++count)
			{
				// read record definition
				int offset = PalmHelper.getShort(data[point], data[point + 1]);
				point += 2;
				DataType type = getDataType(PalmHelper.getShort(data[point], data[point + 1]));
				point += 2;
				int size = PalmHelper.getShort(data[point], data[point + 1]);
				point += 2;
				// recversion 2 has one additional byte that is offset from starting resource ID
				int resid = 0;
				if (recversion > 1)
				{
					// mask off signedness of byte (always makes it a positive value)
					resid = data[point] & 0xff;
					++point;
				}
				// read null-terminated file name
				char cfile;
				String fname = "";
				while ((cfile = (char) data[point]) != 0)
				{
					fname += cfile;
					++point;
				}
				++point;
				// derive CSS file type from the file extension
				int i = fname.lastIndexOf('.');
				// A name with no dot gives index -1, so the whole name becomes the extension.
				String ext = fname.substring(i+1);
				if (type == DataType.NONE && ext.compareTo("css") == 0)
					type = DataType.CSS;
				ResourceBundleRec rbr;
				switch (type)
				{
				case MP4:
				case BMP:
				case JPEG:
				case GIF:
				case PNG:
				case TIF:
					// Only the location is stored, and the image bytes are read later. file is the
					// record ID resid + id.
					rbr = new ResourceBundleRec(resid + id, offset, size, type);
					bundleMap.put(fname, rbr);
					break;
				case XML:
				case HTML:
				case CSS:
					// resid 0 means the text is in this blob, read with the entry's size.
					// Otherwise it is read from record id + resid, kept in extraRec so that
					// consecutive entries in the same record fetch it once.
					extrablob = null;
					if (resid != 0)
					{
						if (extraRec != null)
						{
							// clear extra rec if stored record isn't the one needed
							if (extraRec.getIDasInt() != resid + id)
							{
								extraRec = null;
								extrablob = null;
							}
							else
							{
								// this rec was already fetched
								extrablob = extraRec.getBlob();
							}
						}		
						if (null == extraRec)
						{
							extraRec = rdb.getResourceByID(context, resid + id);
							extrablob = extraRec.getBlob();
						}
					}
					String content = null;
					if (null == extrablob)
						content = PalmHelper.getString(data, offset, size);
					else
						content = PalmHelper.getString(extrablob, offset);
					bundleMap.put(fname, content);
					break;
				case PROP:
					extrablob = null;
					if (resid != 0)
					{
						if (extraRec != null)
						{
							// clear extra rec if stored record isn't the one needed
							if (extraRec.getIDasInt() != resid + id)
							{
								extraRec = null;
								extrablob = null;
							}
							else
							{
								// this rec was already fetched
								extrablob = extraRec.getBlob();
							}
						}		
						if (null == extraRec)
						{
							extraRec = rdb.getResourceByID(context, resid + id);
							extrablob = extraRec.getBlob();
						}
					}
					Properties prop = new Properties();
					if (null != extrablob)
						content = PalmHelper.getString(extrablob, offset);
					else
						content = PalmHelper.getString(data, offset);
					// Lines starting with '#' and lines without '=' are skipped. The key is the
					// text before the first '=' and is not trimmed, while the value is trimmed.
					// For example, "a = b" gives key "a " and value "b".
					StringTokenizer	lines = new StringTokenizer(content, "\n");
					String curline;
					int equal = 0;
					while (lines.hasMoreTokens())
					{
						curline = lines.nextToken();
						if (curline.startsWith("#"))
							continue;		// comment is not parsed
						equal = curline.indexOf('=');
						if (-1 == equal)
							continue;
						String ind = curline.substring(0, equal);
						String value = curline.substring(equal+1, curline.length()).trim();
						prop.put(ind, value);
					}
					bundleMap.put(fname, prop);
					break;
				} /* end select property type */
			} /* end loop through formatted resource file */
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Log.e("UB_ResourceBundle", "ResourceBundle init() recsize: " + recsize + ", point: " + point);
			return;
		}
		error = false;
	}
	public boolean hadError()
	{
		return error;
	}
	public Object get(String inext)
	{
		return bundleMap.get(inext);
	}
	/**
	 * Only for names holding text; a name mapped to an image record or Properties fails the cast.
	 */
	public String getString(String n)  
	{
		if (bundleMap.containsKey(n))
			return (String) bundleMap.get(n);
		return null;	
	}
	/**
	 * Create ContentImage using filename that frame supplies; filename could be ContentQuest
	 * style filename
	 * @return the image, or null if it wasn't found in the resourcebundle
	 */
	public ContentImage createImage(Context context, String kind, String id, String fileName, StringBuilder err) {
		// Results are cached by fileName, and a cache hit ignores kind. Kind "cat" builds an
		// SQLStyleImage without a bundle lookup.
		ContentImage ci = null;
		if (fileName != null && imagecache.containsKey(fileName))
			ci = imagecache.get(fileName);
		else {
			if (!kind.equals("cat"))
			{
				ResourceBundleRec r = null;
				String actualFileName = null;
				int period = -1;
				if (fileName != null) {
					r = (ResourceBundleRec)bundleMap.get(fileName);
					period = fileName.lastIndexOf('.');
				}
				if (period == -1) {
					if (err != null) err.append("Invalid file name: " + fileName);
					return null;
				}
				if (r == null && (r = (ResourceBundleRec)bundleMap.get(fileName)) == null) {
					// If the exact name is absent, the same base is tried with jpg, gif, jpeg, png
					// and tif, in that order. For example, "x.bmp" tries "x.jpg" first.
					String fnbase = fileName.substring(0, period + 1);
					actualFileName = fnbase + "jpg";
					r = (ResourceBundleRec) bundleMap.get(actualFileName);
					if (r == null) {
						actualFileName = fnbase + "gif";
						r = (ResourceBundleRec) bundleMap.get(actualFileName);
					}
					if (r == null) {
						actualFileName = fnbase + "jpeg";
						r = (ResourceBundleRec) bundleMap.get(actualFileName);
					}
					if (r == null) {
						actualFileName = fnbase + "png";
						r = (ResourceBundleRec) bundleMap.get(actualFileName);
					}
					if (r == null) {
						actualFileName = fnbase + "tif";
						r = (ResourceBundleRec) bundleMap.get(actualFileName);
					}
				}
				else actualFileName = fileName;
				if (r != null)
				{
					try
					{
						// The key is prefixed with the record ID. For example, record 1203 and
						// "a.png" give "1203-a.png".
						ci = new BundleImage(context, r.file + "-" + actualFileName, r.file, r.size, r.offset);
					}
					catch (Exception e)
					{
						Log.e("ub", "ResourceBundle.getImage e: " + e);
					}
				}
				else if (err != null) {
					// no resource rec found
					ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, this.id);
					if (rec == null)
						err.append("Resource for image does not exist.  Please update your content.");
					else
						err.append("Null image resource record");
				}
			} /* end if (!kind.equals("cat")) */
			else
				ci = new SQLStyleImage(context, id, fileName);
			// Failures are not cached, so the next call tries again.
			if (ci != null && fileName != null) imagecache.put(fileName, ci);
		} /* end if (!imagecache...) */
		return ci;
	} /* end createImage */
	/**
	 * Create an SQLStyleImage from the category's icon72 property, or its icon property if there is none
	 * @return the image, or null if the category has no icon
	 */
	public ContentImage createCatIconContentImage(Context context, String catCode, int iconNum, StringBuilder err) {
		// Keyed by iconNum alone, so a cached icon is returned for that number whatever catCode is
		// passed.
		String catKey = iconNum + "-caticon";
		ContentImage ci = null;
		if (imagecache.containsKey(catKey))
			ci = imagecache.get(catKey);
		else {
			CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
			int ccode = cdb.getCatCode(catCode);
			byte[] bs = ContentCategory.getPropertyBytes(context, ccode, "icon72");
			if (bs == null) 
				bs = ContentCategory.getPropertyBytes(context, ccode, "icon");
			if (bs != null) ci = new SQLStyleImage(context, iconNum + "", "caticon", bs);
			if (ci != null) imagecache.put(catKey, ci);
		}
		return ci;
	}
	/**
	 * Create an SQLStyleVideo using the name of the video
	 */
	public ContentVideo createVideo(Context context, String kind, String id, String name, StringBuilder err) {
		ContentVideo cv = null;
		// Always creates and caches by name, so the result is never null. kind and err are not
		// used.
		if (videoCache.containsKey(name))
			cv = videoCache.get(name);
		else {
			cv = new SQLStyleVideo(context, id, name);
			videoCache.put(name, cv);
		}
		return cv;
	} /* end createVideo */

	/***
	 * Returns an HTML error message built from the first three image arguments: kind, id, and filename
	 */
	public static String getImageErrorMessage(String[] args, StringBuilder errMsg)
	{
		String err = "<font color=\"red\" size=\"2\">Image not found: " + 
		(args[0] == null ? "null" : args[0]) + ":" + 
		(args[1] == null ? "null" : args[1]) + ":" +
		(args[2] == null ? "null" : args[2]) +
		(errMsg.length() == 0 ? "" : "<br>reason: " + errMsg.toString() + "</font>");
		return err;
	}
	/**
	 * Only the current instance's caches are cleared. Replacing the instance drops them anyway.
	 */
	public static void clearImageCache() {
		if (instance != null && instance.imagecache != null)
			instance.imagecache.clear();
	}
	public static void clearVideoCache() {
		if (instance != null && instance.videoCache != null) instance.videoCache.clear();
	}
}
