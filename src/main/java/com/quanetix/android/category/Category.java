/*
 * Base type for list entries that carry a name, version and meta id, which travel through a Parcel
 * in that fixed order. The static factory maps a numeric type code onto CatType and picks the
 * concrete subclass, falling back to a content category.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * this corresponds to a 'category'.  it's either:
 *    -a resource of content
 *    -or a pseudo-category like 'Drug Interactions'
 */

public abstract class Category implements Parcelable
{
  /**
   * Ordinal positions matter: createCategory indexes values() by the type code, so reordering or
   * inserting constants changes which subclass a code builds.
   */
  public enum CatType { unspecified, index, journals, favorites, history, interactions, medline, weblink, grasp, notes, exams };
  public enum LoadResult { not_loaded, load_failure, load_success };

  protected String name;
  private int version;
  private int metaId;
  protected LoadResult loadResult = LoadResult.not_loaded;

  protected Category() { name = null; version = 0; metaId = 0; }
  /**
   * Reads in the same order writeToParcel writes: name, version, meta id.
   */
  public Category(Parcel in) { this(); name = in.readString(); version = in.readInt(); metaId = in.readInt(); }
  public Category(String catName, int catVersion, int catMetaId) { name = catName; version = catVersion; metaId = catMetaId; }

  public String getName() { return name; }
  protected void setName(String s) { name = s; }
  public int getVersion() { return version; }
  public int getMetaId() { return metaId; }

  public String toString() { return name; }

  // is this category clickable ? (whether a ListView has an OnItemClickListener event for it)
  public abstract boolean getIsClickable();

  public static Category createCategory(Context context, String catName, int catVersion, int catCode, int metaId, int catTypeCode)
  {
    CatType tp = CatType.unspecified;
    // An out-of-range code such as 11 or -1 is logged and leaves the type unspecified, which falls
    // to the default branch.
    try { tp = CatType.values()[catTypeCode]; }
    catch (ArrayIndexOutOfBoundsException e) { Log.i("ub", "Categories.createCategory(), catName: " + catName + ", " + e); }
    // The name match overrides any type code given.
    if ((catName != null) && catName.equals("Drug Interactions"))
      tp = CatType.interactions;
    switch (tp)
    {
    case journals: return new JournalCategory(catName);
    case favorites: return new FavoritesCategory(catName);
    case history: return new HistoryCategory(catName);
    case interactions: return new DrugInteractionsCategory(catName, catVersion, catCode, metaId);
    // Only the context is passed; the name is not used.
    case medline: return new MedlineCategory(context);  // monographs from medline
    case weblink: return new WebCategory(catName);  //weblinks that navigate off-site
    case grasp: return new GraspCategory(catName);
    case notes: return new NotesCategory(catName);
    // Unspecified, index and exams all land here.
    default: return new ContentCategory(catName, catVersion, catCode, metaId);
    }
  }

  @Override public int describeContents() { return 0; }
  /**
   * Field order must match the Parcel constructor.
   */
  public void writeToParcel(Parcel o, int flags)
  {
    o.writeString(name);  //catname
    o.writeInt(version);
    o.writeInt(metaId);
  }
}
