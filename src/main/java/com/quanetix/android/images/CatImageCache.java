/*
 * Fills an ImageView with a category's icon, keeping CatIcon objects in one shared map keyed by
 * name or web-category resource ID plus size. Built-in categories such as favorites, history,
 * notes and the Medline variants get a fixed drawable each time and are never stored. Other
 * categories build a CatIcon through its lookup chain, which is cached only when a real icon was
 * found, so a default is looked up again on the next call.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;

import java.util.HashMap;

public class CatImageCache extends HashMap<String, CatIcon> {

	private static final long serialVersionUID = 5622644606489384411L;
	
	private static CatImageCache instance;

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static CatImageCache getCatImageCache () {
		if (instance == null)
			instance = new CatImageCache();
		return instance;
	}
	
	public ImageView getCatIcon(Activity context, Category cat, ImageView iv, boolean desktopSized) {

                // A null category leaves the view untouched.
                if (cat == null) {
                    return iv;
                }

		boolean isWC = (cat instanceof WebCategory);
		int wcId = -1;
		
		if (isWC) {
			wcId = ((WebCategory)cat).getResId();
		}
		
		String name = cat.getName();
		
		// The cache is checked before the category type, so a cached key wins over the built-in
		// branches below.
		String key = constructKey(cat.getName(), wcId, desktopSized);
		CatIcon icon = this.getCatIconWithKey(key);
		if (icon != null) {
			icon.setImageViewImage(iv);
		} else {
			if (cat instanceof FavoritesCategory) {
				new CatIcon(R.drawable.ic_favorites).setImageViewImage(iv);
				
			} else if (cat instanceof HistoryCategory) {
				new CatIcon(R.drawable.ic_history).setImageViewImage(iv);
				
			} else if (cat instanceof NotesCategory) {
				new CatIcon(R.drawable.notes_category_icon).setImageViewImage(iv);
				
			} else if (cat instanceof GraspCategory) {
				new CatIcon(desktopSized ? R.drawable.grasp_category_icon_tablet : R.drawable.grasp_category_icon).setImageViewImage(iv);
				
			} else if (cat instanceof MedlineCategory) {
				CatIcon mic = null;
				// ForuCategory is tested before the Medline icon type; journals get their own icon
				// and every other Foru type the category icon, each in tablet or handheld size.
				if (cat instanceof ForuCategory) {
					ForuCategory fc = (ForuCategory)cat;
					switch(fc.getForuType()) {
					case foru_journals:
						mic = desktopSized ?  new CatIcon(R.drawable.ic_prime_foru_journals_tab) : new CatIcon(R.drawable.ic_prime_foru_journals);
						break;
					default:
						mic = desktopSized ?  new CatIcon(R.drawable.ic_prime_foru_category_tab) : new CatIcon(R.drawable.ic_prime_foru_category);
						break;
					}
				} else {
					switch(((MedlineCategory)cat).getIconType()) {
					case favs_citation:
						mic = new CatIcon(R.drawable.medl_favs_citation_icon);						
						break;
					case favs_search:
						mic = new CatIcon(R.drawable.medl_favs_search_icon);						
						break;
					case notes_citation:
						
						// notes_citation shares the favorites citation drawable; only the default
						// case has a tablet variant.
						mic = new CatIcon(R.drawable.medl_favs_citation_icon);						
						break;
					default:
						mic = desktopSized ? new CatIcon(R.drawable.ic_prime_foru_search_tab) : new CatIcon(R.drawable.ic_prime_foru_search);
					}
				}
				mic.setImageViewImage(iv);

			} else if (isWC) {
				icon = new CatIcon(context, name, ((WebCategory)cat).getResId(), desktopSized);
				if (icon.setImageViewImage(iv)) {
					this.put(key, icon);
				}
				
			} else {
                Log.i("jjj","CatImageCache: creating new CatIcon, cat: " + cat.getName());
				icon = new CatIcon(context, name, -1, desktopSized);
				if (icon.setImageViewImage(iv)) {
					this.put(key, icon);
				}
			}
		}
		return iv;
	}
	
	/**
	 * Always keys by name (wcId -1), so it shares entries with non-web categories of the same name
	 * and size.
	 */
	public ImageView getCatIconFromName(Activity context, String name, ImageView iv, boolean desktopSized) {

        String key = constructKey(name, -1, desktopSized);
		CatIcon icon = this.getCatIconWithKey(key);
		if (icon != null) {
			icon.setImageViewImage(iv);
		} else {
			icon = new CatIcon(context, name, -1, desktopSized);
			if (icon.setImageViewImage(iv)) {
				this.put(key, icon);
			}
		}
		return iv;
	}

	private CatIcon getCatIconWithKey(String key) {
		return containsKey(key) ? get(key) : null;
	}
	
	private String constructKey(String name, int wcId, boolean desktopSized) {
		// Web categories key by resource ID, others by name, with "-lrg" added for desktop size:
		// ID 42 desktop gives "42-lrg", name "Drugs" handheld gives "Drugs".
		return (wcId != -1 ? "" + wcId + (desktopSized ? "-lrg" : "") : name + (desktopSized ? "-lrg" : ""));
	}
}
