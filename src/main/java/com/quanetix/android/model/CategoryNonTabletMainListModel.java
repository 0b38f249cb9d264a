/*
 * Backs the phone main category list by exposing the inherited cats list through adapter-style
 * methods and two RecyclerView adapters: one for normal clickable rows and one for drag
 * reordering. Normal rows show a category's name, its icon or download progress, and a badge. A
 * click posts a Message whose obj is the row's Category to the caller's Handler. Reordering swaps
 * items in cats while dragging; prepareForReordering must take a snapshot first, and then either
 * saveOrder stores the new order as a synced user setting or revertOrder restores the snapshot.
 * The model also builds the alert slide show and redraws the list whenever the ForuProfile counts
 * change.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AlertSlideShow;
import com.quanetix.android.alerts.AlertView;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class CategoryNonTabletMainListModel extends CategoryListModel {

    private String appName;

    /**
     * Kept across updateAlerts calls so an existing slide show is reused unless the caller asks
     * for a new one.
     */
    private AlertSlideShow alertsSlideShow = null;
    private ForuProfile foruProfile;

    /**
     * Each of these two fields holds the last holder of its kind bound by the adapter, overwritten
     * on every bind.
     */
    private CatsListRecyclerViewHolder clrvh = null;
    private CatsListReorderableRecyclerViewHolder clrrvh = null;
    /**
     * Set only when a row click is forwarded to a non-null handler; stays null until then.
     */
    private View currentClickedView = null;

    /**
     * Holds the same Category objects as cats, in the order captured by prepareForReordering;
     * revertOrder copies them back.
     */
    private ArrayList<Category> catsInOriginalOrder = new ArrayList<Category>();

    public CategoryNonTabletMainListModel(UBActivity _activity) {
        super(_activity);
        appName = _activity.getString(R.string.app_name);

        initCats();
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inTargetDensity = UBActivity.getDisplayMetrics(_activity).densityDpi;
        foruProfile = ForuProfile.getInstance(_activity);
        // Registered under the class name as key. Both count changes are ignored; any profile
        // change just invalidates the list so the badges are redrawn.
        foruProfile.addListener(CategoryNonTabletMainListModel.class.getName(), new ForuProfile.ForuProfileChangedListener() {
            @Override
            public void onForuProfileChanged(int updateForuFeedCountChange, int updateForuJournalsCountChange) {
                notifyDataSetInvalidated();
            }
        });

    }

    @Override
    public boolean isEnabled(int arg0)
    {
        // A non-Category item is disabled; a Category is enabled only when its clickable flag is
        // set.
        Object item = getItem(arg0);
        if (item instanceof Category) {
            Category cat = (Category) item;
            return cat.getIsClickable();
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returns false because rows can be disabled one by one through isEnabled.
        return false;
    }



    @Override
    public int getCount() {
        // Reordering mutates this same list in place, so the count does not change while dragging.
        return cats.size();
    }

    @Override
    public Object getItem(int position) {
        return this.cats.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }


    /**
     * Builds the slide show inside av only when av is non-null. A null av does nothing, including
     * skipping the analytics event.
     */
    public void updateAlerts( Context mContext,
                              ViewGroup av,
                              FragmentManager fm,
                              Handler alertClickHandler,
                              boolean createNewAlertSlideShow,
                              boolean noClick,
                              boolean errorMessagesOnly) {

        //generate clickable alerts
        if (av != null) {

            UBAlertsDB db = UBAlertsDB.getInstance(mContext);

            ArrayList alertList;
            // With errorMessagesOnly only error-message alerts are fetched; otherwise both the
            // type and name filters are passed UBAlert.EXTRA_BLANK_INT.
            if (errorMessagesOnly)
            {
                alertList = (ArrayList) db.getErrorMessageAlert();
            }
            else
            {
                alertList = (ArrayList) db.getAlertsOfTypeAndName(UBAlert.EXTRA_BLANK_INT, UBAlert.EXTRA_BLANK_INT);
            }

            //add a dummy alert at the front
            UBAlert dummyAlert = new UBAlert();
            // The returned list must be mutable for this insert. For example, 2 stored alerts give
            // the slide show 3 entries, with the empty alert first.
            alertList.add(0,dummyAlert);


            // When a slide show already exists and no new one is requested, the list just fetched
            // is not used, so the existing slide show keeps its earlier alerts.
            if (alertsSlideShow == null || createNewAlertSlideShow)
            {
                if (alertsSlideShow != null) {
                    // The old slide show's auto switching is stopped before it is replaced.
                    alertsSlideShow.stopAutoSwitching();
                }
                // With noClick the handler is replaced by null. The all-alerts-gone callback does
                // nothing.
                alertsSlideShow = new AlertSlideShow(av,fm,alertList,(noClick ? null : alertClickHandler),new AlertView.NotifyAllAlertsGone() {
                    @Override
                    public void allAlertsGone() {
                    }
                });
                UBAndroid mApp =(UBAndroid) activity.getApplication();
                // Logged only when a slide show is created, not when an existing one is reused.
                mApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertcenter_view, null, "displayed", this.getClass().getSimpleName(), "phone displaying alerts");

            }
        }
    }

    /**
     * Returns whether the row's right area should show. A ContentCategory whose catCode maps to
     * progress 0..99 gets a progress bar at that value, a hidden icon and an "UPDATING" badge, and
     * the method returns true. For example, progress 100 or -1 counts as not updating, so the icon
     * is shown and applyBadge decides the result.
     */
    public boolean updateCatProgWheel(final RelativeLayout listItemRL, Category category)
    {
        TextView badgeTV = listItemRL.findViewById(R.id.badge);

        boolean showIcon = true;
        boolean showRightArea = true;
        String catName = category.getName();
        if (category instanceof ContentCategory) {
            Log.i("jjjcc", "1");
            ContentCategory contentCat = (ContentCategory) category;
            int catCode = contentCat.getCatCode();

            if (catCodeToProgMap.containsKey(catCode)) {
                int progress = catCodeToProgMap.get(catCode);

                if (progress >= 0 && progress < 100) {

                    ProgressBar pb = (ProgressBar) listItemRL.findViewById(R.id.pb);
                    ImageView iconIV = (ImageView) listItemRL.findViewById(R.id.icon_iv);
                    pb.setVisibility(View.VISIBLE);
                    iconIV.setVisibility(View.GONE);
                    pb.setProgress(progress);

                    showIcon = false;
                }
            }
        }

        if (showIcon){
            updateCatIcon(listItemRL, category);
        }

        if (!showIcon){
            badgeTV.setText("UPDATING");
            badgeTV.setVisibility(View.VISIBLE);
        } else {
            // The code is looked up by name in CategoriesDB, so this branch also works for
            // categories that are not ContentCategory.
            int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(catName);
            showRightArea = BadgePropsLoader.getProperties( activity).applyBadge(badgeTV, catCode);
        }

        return showRightArea;
    }


    /**
     * Always hides the progress bar and shows the icon. Index-node categories get their image from
     * IndexNodeModel using the inherited im; all others get theirs from CatImageCache.
     */
    public void updateCatIcon(final RelativeLayout listItemRL, Category category) {
        ProgressBar pb = (ProgressBar) listItemRL.findViewById(R.id.pb);
        ImageView iconIV = (ImageView) listItemRL.findViewById(R.id.icon_iv);
        pb.setVisibility(View.GONE);
        iconIV.setVisibility(View.VISIBLE);
        if (category instanceof IndexNodeCategory) {
            IndexNodeCategory inc = (IndexNodeCategory) category;
            IndexNodeModel.setNodeListImage(activity,iconIV,inc.getIndexNode(),inc.getIndexNodePosition(),im);
        } else{
            CatImageCache.getCatImageCache().getCatIcon(activity, category, iconIV, false);
        }
    }



    /**
     * Normal mode: rows forward clicks to clickHandler.
     */
    public void initRVAdapter(RecyclerView rv, Handler clickHandler) {

        rv.setAdapter( new CatsListRecyclerViewAdapter(clickHandler, false) );
    }

    /**
     * Drag is allowed in all four directions and swiping is disabled. The adapter gets a null
     * handler, so rows in this mode cannot be clicked.
     */
    public void initReorderableRVAdapter(RecyclerView rv) {

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        int fromPosition = viewHolder.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();

                        Log.i("jjjorder", "onMove");
                        // The move is applied here by swapping adjacent entries in cats and
                        // notifying the adapter, so cats always matches the on-screen order while
                        // dragging. The method then returns false.
                        Collections.swap(cats, fromPosition, toPosition);
                        recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);

                        return false;
                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                        // With zero swipe flags, onSwiped is never reached by a user swipe.
                        final int swipeFlags = 0;
                        Log.i("jjjorder", "dragFlags: " + dragFlags);
                        return makeMovementFlags(dragFlags, swipeFlags);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        //do nothing
                    }
                };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rv);
        rv.setAdapter( new CatsListRecyclerViewAdapter(null, true) );
    }

    /**
     * Must be called before dragging starts. If it never ran, revertOrder would empty cats,
     * because the snapshot starts empty.
     */
    public void prepareForReordering()
    {
        catsInOriginalOrder.clear();
        catsInOriginalOrder.addAll(cats);
    }

    public View getCurrentClickedView()
    {
        return currentClickedView;
    }


    /**
     * Serializes the current cats order to a JSON string stored under RESOURCE_ORDER_PROFILE as a
     * config setting. The setting is marked for later syncing and then a sync is started right
     * away. The parameter hides the inherited activity field.
     */
    public void saveOrder(Activity activity)
    {
        JSONArray orderedCatsJSONArr = CatsInOrder.createCatJSONArray(cats);
        Log.i("jjjorder", "orderedCatsJSONArr: " + orderedCatsJSONArr.toString());
        UBUserSetting uus = new UBUserSetting(UBUserSetting.UserSettingType.config.ordinal(), "RESOURCE_ORDER_PROFILE", orderedCatsJSONArr.toString());
        UBUserSettingsDB.getInstance(activity).addUserSetting(uus, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);

        //sync the change right away
        UBUserSettingsDB.getInstance(activity).userSettingSync(activity, null);
    }

    /**
     * Refills cats in place instead of replacing it, so the adapters keep reading the same list.
     * No adapter is notified here; the caller must refresh the view.
     */
    public void revertOrder()
    {
        cats.clear();
        cats.addAll(catsInOriginalOrder);
    }

    /*                                                     Nested classes                                                                  */

    public class CatsListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Handler clickHandler;
        /**
         * Chooses both the holder type and whether rows get a click handler.
         */
        boolean isReorderable;



        public CatsListRecyclerViewAdapter(Handler mClickHandler, boolean isReorderable) {
            this.isReorderable = isReorderable;
            this.clickHandler = mClickHandler;
        }

        /**
         * Both modes inflate the same row layout; only the holder differs. If the parent has no
         * context, the method returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            RecyclerView.ViewHolder viewHolder = null;

            if (context != null) {
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context)
                        .inflate(R.layout.cat_main_list_item_rl, parent, false);

                if (isReorderable) {
                    viewHolder = new CatsListReorderableRecyclerViewHolder(rl);
                } else {
                    viewHolder = new CatsListRecyclerViewHolder(rl, clickHandler);
                }
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The two holder classes are unrelated subclasses of ViewHolder, so at most one branch
            // matches.
            if (holder instanceof CatsListReorderableRecyclerViewHolder) {
                clrrvh = (CatsListReorderableRecyclerViewHolder) holder;
                clrrvh.setListItemValues(position);
            } else if (holder instanceof CatsListRecyclerViewHolder) {
                clrvh = (CatsListRecyclerViewHolder) holder;
                clrvh.setListItemValues(position);
            }
        }

        @Override
        public int getItemCount() {
            return cats.size();
        }

    }

    class CatsListRecyclerViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout listItemRL;
        private Handler clickHandler;

        public CatsListRecyclerViewHolder(RelativeLayout rl, Handler mClickHandler) {
            super(rl);
            this.listItemRL = rl;
            clickHandler = mClickHandler;
        }

        /**
         * Assumes every item in cats is a Category; the cast is unchecked. The row's layout is
         * reused, so every visibility is set explicitly on each bind.
         */
        public void setListItemValues(final int position) {
            RelativeLayout rightAreaRL = (RelativeLayout) listItemRL.findViewById(R.id.right_area_rl);
            TextView badgeTV=listItemRL.findViewById(R.id.badge);
            ImageView grayRightArrowIV = (ImageView) listItemRL.findViewById(R.id.gray_right_arrow_iv);
            final Object item = getItem(position);
            TextView textTV = (TextView) listItemRL.findViewById(R.id.list_item_text);

            Category c = (Category) item;
            // Starts from updateCatProgWheel's right-area result; favorites and ForU rows
            // overwrite it below with their own badge results.
            boolean displayingProgWheel = updateCatProgWheel(listItemRL, c);
            boolean isIndexNode = c instanceof IndexNodeCategory;
            String textStr = isIndexNode ?  ((IndexNodeCategory) c).getIndexNodeName() : c.getName();
            textTV.setText(textStr);

            RelativeLayout badgeRL = (RelativeLayout) listItemRL.findViewById(R.id.badge_rl);
            ImageView reorderingIndicatorIV = (ImageView) listItemRL.findViewById(R.id.reordering_indicator_iv);
            // Normal mode always shows the badge area and hides the drag indicator that the
            // reorderable holder turns on.
            badgeRL.setVisibility(View.VISIBLE);
            reorderingIndicatorIV.setVisibility(View.GONE);


            // Favorites use the count of updated favorites, ForU journals use the updated ForU
            // total, and the ForU feed uses a timeline-updated flag. Other ForU types and index
            // nodes hide the badge, but the right-area flag keeps its earlier value.
            if (c instanceof FavoritesCategory) {
                int totalLikedArticles = foruProfile.getTotalUpdatedForFavorites();
                displayingProgWheel = BadgePropsLoader.getProperties( activity).applyBadgeSearchFeed(badgeTV, totalLikedArticles);
            } else if (c instanceof ForuCategory) {
                ForuCategory foruCat = (ForuCategory) c;
                if(foruCat.getForuType()==ForuCategory.ForuCatType.foru_journals){
                    int totalArticles=foruProfile.getTotalUpdatedForU();
                    displayingProgWheel = BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(badgeTV, totalArticles);
                } else  if(foruCat.getForuType()==ForuCategory.ForuCatType.foru_feed) {
                    boolean feedUpdate=foruProfile.getTimelineUpdated();
                    displayingProgWheel = BadgePropsLoader.getProperties( activity).applyBadgeForu(badgeTV, feedUpdate);
                } else {
                    badgeTV.setVisibility(View.GONE);
                }
            }
            else if (isIndexNode) {
                badgeTV.setVisibility(View.GONE);
            }

            // For example, when not in single-channel mode and the badge call returned false, both
            // the arrow and the right area are hidden.
            grayRightArrowIV.setVisibility( (showingSingleChannelIndexNodes)  ? View.VISIBLE : View.GONE);
            rightAreaRL.setVisibility(showingSingleChannelIndexNodes || displayingProgWheel ? View.VISIBLE : View.GONE);

            // A new listener is created on each bind, capturing the item at this position.
            listItemRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null handler the click is ignored and currentClickedView is left
                    // unchanged.
                    if (clickHandler != null) {
                        Message msg = new Message();
                        msg.obj = item;
                        clickHandler.sendMessage(msg);

                        currentClickedView = v;
                    }
                }
            });
        }
    }

    class CatsListReorderableRecyclerViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout listItemRL;

        public CatsListReorderableRecyclerViewHolder(RelativeLayout rl) {
            super(rl);
            this.listItemRL = rl;
        }

        /**
         * Shows only the name and the icon; updateCatIcon always hides the progress bar. The badge
         * area is hidden and the drag indicator is shown.
         */
        public void setListItemValues(final int position) {
            final Object item = getItem(position);
            TextView textTV = (TextView) listItemRL.findViewById(R.id.list_item_text);
            Category category = (Category) item;
            String textStr = (category instanceof IndexNodeCategory)  ?  ((IndexNodeCategory) category).getIndexNodeName() : category.getName();
            textTV.setText(textStr);

            updateCatIcon(listItemRL, category);

            RelativeLayout badgeRL = (RelativeLayout) listItemRL.findViewById(R.id.badge_rl);
            ImageView reorderingIndicatorIV = (ImageView) listItemRL.findViewById(R.id.reordering_indicator_iv);
            badgeRL.setVisibility(View.GONE);

            reorderingIndicatorIV.setVisibility(View.VISIBLE);

        }
    }
}
