/*
 * Resolves a category's icon by trying a chain of sources in order: category property blobs, then
 * resource records found by ID or by name and tag, then a bundled default drawable. The large
 * (desktop) and handheld paths use different property names and tags. setImageViewImage shows the
 * result, or a fixed Android resource for the int constructor, and returns foundImage, which
 * callers use to decide whether to cache the icon.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class CatIcon {

	/**
	 * -1 means no fixed drawable; only the int constructor sets it, and it then takes priority
	 * over bd.
	 */
	private int androidResId = -1;
	private BitmapDrawable bd = null;
	/**
	 * Set false only when the chain ends at a bundled default drawable.
	 */
	private boolean foundImage = true;
	private Activity activity;
	
	public CatIcon (Activity activity, String name, int wcId, boolean large) {
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		this.activity = activity;
		if (large) {
			// Tries "disc2" before "disc"; if neither property has bytes, falls back to the "CIM"
			// resource tagged with the name, then to generic_cat_icon.
			byte[] iconBytes = ContentCategory.getPropertyBytes(activity,CategoriesDB.getCategoriesDB(activity).getCatCode(name), "disc2");
			if (iconBytes == null)
				iconBytes = ContentCategory.getPropertyBytes(activity,CategoriesDB.getCategoriesDB(activity).getCatCode(name), "disc");
			if(iconBytes != null)
				bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
			else{
				ResourceRec icon = resDB.getResourceByExtra(activity,name,"CIM");
				if(icon != null){
					iconBytes = icon.getBlob();
					bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
				}else{
					bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.generic_cat_icon);
					foundImage = false;
				}
			}
				
		} else {
			// get category icon for handheld
			byte[] iconBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(name), "icon108");
			// Handheld order is icon108, icon72, icon, then the wcId resource (only when not -1),
			// then ACI, ICI and ICO resources, then default_category_icon.
			if(iconBytes != null){
				Log.i("jjj","CatIcon: got icon108, catName: " + name);
				bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
			}else{
				iconBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(name), "icon72");
				if(iconBytes != null){
					Log.i("jjj","CatIcon: got icon72, catName: " + name);
					bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
				}else{
					iconBytes = ContentCategory.getPropertyBytes(activity,CategoriesDB.getCategoriesDB(activity).getCatCode(name), "icon");
					if(iconBytes != null) {
						Log.i("jjj","CatIcon: got icon, castName: " + name);
						bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
					}else{
						ResourceRec icon = null;
						if(wcId != -1)
							icon = resDB.getResourceByID(activity, wcId);
						if (icon == null)
							icon = resDB.getResourceByExtra(activity, name, "ACI"); // first looking for ACI
						if (icon == null) // no ACI found, fall back to ICI and ICO
							icon = resDB.getResourceByExtra(activity,name,"ICI");
						if(icon == null)
							icon = resDB.getResourceByExtra(activity,name,"ICO");
						if(icon != null){
							iconBytes = icon.getBlob();
							bd = new BitmapDrawable( new ByteArrayInputStream(iconBytes));
						} else {
							bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.default_category_icon);
							foundImage = false;
						}
					} 
				}
			}
		}
		// A blob that decodes to nothing has no width; clearing bd makes setImageViewImage show
		// default_category_icon, while foundImage stays true.
		if(bd.getIntrinsicWidth() <= 0) {
			bd = null;
		}
	}
	
	public CatIcon(int drawableId){
		androidResId = drawableId;		
	}

	public boolean setImageViewImage(ImageView iv) {
		if (androidResId != -1) {
			iv.setImageResource(androidResId);
		} else {
			if (bd != null) {
				iv.setImageDrawable(bd);
			}
			else {
				Log.e("jjj","setting default_category_icon");
				iv.setImageResource(R.drawable.default_category_icon);
			}
		}
		return foundImage;
	}
	
	/*
	 *  Picks an image blob by comparing each image's width relative to the screen density
	 *  against the desired density ratio.
	 */
	public static byte[] getImageBlobForDesiredWidth(Activity activity, ArrayList<ResourceRec> imageResults, int desiredDensityForX){
		// Each key is image width over screen X density, compared with desiredDensityForX/160; the
		// TreeMap keeps keys ascending and an equal key replaces the earlier image. Example:
		// screen density 160, desired 240 gives 1.5; widths 160, 200, 320 give 1.0, 1.25, 2.0, so
		// the loop stops at 2.0 and returns the 1.25 image.
		float screenDensityX = UBActivity.getScreenDensityX(activity);
		float desiredRatioX = desiredDensityForX / 160f;		
		float imageDensityX;	
		SortedMap<Float, ResourceRec> imageDensityMap = new TreeMap<Float, ResourceRec>();
		for (ResourceRec thisImage : imageResults){
			byte[] blob = thisImage.getBlob();
			Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			imageDensityMap.put(((float)bmp.getWidth()/screenDensityX), thisImage);	
		}
		
		Float imageRatioX = (float) -1.0;
		boolean foundImage = true;
		Iterator<Float> itr = imageDensityMap.keySet().iterator();
		while (itr.hasNext()){
			imageDensityX = itr.next();
			// If the smallest key already exceeds the target, no image fits and null is returned:
			// a lone width 320 at density 160 gives 2.0 > 1.5.
			if (imageDensityX > desiredRatioX){
				if (imageRatioX == -1) {
					imageRatioX = imageDensityX;
					foundImage = false;
				}
				break;
			}
			imageRatioX = imageDensityX;		
		}
		
		if (foundImage == true)
			return imageDensityMap.get(imageRatioX).getBlob();
		else
			return null;		
	}
	
	public Drawable getBd() {
		Bitmap bitM = bd.getBitmap();		
		// Needs bd and activity, which only the first constructor sets. Scales to a 150 dp square
		// regardless of aspect ratio: density 2.0 gives (int)(300 + 0.5) = 300 pixels.
		float density = activity.getResources().getDisplayMetrics().density;
		int scaleupSize = (int)(150*density + 0.5f);
		bitM = Bitmap.createScaledBitmap(bitM, scaleupSize, scaleupSize, false);
		BitmapDrawable newbd = new BitmapDrawable(bitM);			
		return newbd;
		
	}

}
