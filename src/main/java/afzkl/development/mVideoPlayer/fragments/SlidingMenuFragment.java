/*
 * Side menu fragment with three controls: a list of media tabs, a list of watched-state filters,
 * and a sort button that opens a choice dialog. Choices from all three are forwarded to an
 * OnMenuActionListener. The current tab, kept in mSelectedTab, decides which sort codes are
 * offered and whether the filter list is hidden, which happens for the browse tab. Views are found
 * in onCreateView and given adapters and listeners in onActivityCreated. A setSelectedTab call
 * made before then is stored as a runnable and replayed from onActivityCreated; the stored filter
 * and sort per tab are read from the App object.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SlidingMenuFragment extends Fragment {
    
    public static final String FRAGMENT_TAG = "sliding_menu";
    
    private ListView mMenuListView;
    private ListView mFilterListView;
    private Button mSortButton;
    
    /**
     * Receives tab, sort and filter choices; it may be null, and every call site checks for that
     * before calling it.
     */
    private OnMenuActionListener mListener;
    
    /**
     * Loaded once in onCreate and applied to the headers, the sort button and every row of both
     * lists.
     */
    private Typeface mFont;
    
    /**
     * Holds a tab action constant, not a list position; -1 until a tab is chosen.
     */
    private int mSelectedTab = -1;
    
    /**
     * Maps tab action constants to visibility; an action never set reads as false, so its row is
     * drawn dimmed and reported as disabled by MediaActionAdapter.
     */
    private SparseBooleanArray mVisibleTabs = new SparseBooleanArray();
    
    private TextView mFilterHeader;
    private View mFilterHeaderLine;
    
    /**
     * Created in onCreate, so it posts to the thread that runs fragment callbacks; used only to
     * replay a deferred setSelectedTab call.
     */
    private Handler mHandler = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mHandler = new Handler();
        
        // onCreate runs before onCreateView, so the font is ready when the headers are styled
        // there.
        mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App.debug("SlidingMenuFragment: onActivityCreated()");
        // Single choice mode makes each setItemChecked call move the one highlighted row instead
        // of adding another.
        mMenuListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mFilterListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mMenuListView.setAdapter(new MediaActionAdapter(getActivity()));
        mFilterListView.setAdapter(new FilterAdapter(getActivity()));
        // FilterAdapter places filter type 0 at position 0, so this position also means filter
        // type 0.
        mFilterListView.setItemChecked(0, true); //Default filter at start will be always show all
        mMenuListView.setItemChecked(0, true); //Default first tab to be selected
        
        // ListView does not deliver clicks for rows whose isEnabled is false, so only tabs marked
        // visible reach this listener.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
                mMenuListView.setItemChecked(position, true); //Set the new menu item selected
                MediaActionAdapter menuAdapter = (MediaActionAdapter)mMenuListView.getAdapter();
                if (menuAdapter != null) {
                    // Stores the row's action constant rather than its position, so mSelectedTab
                    // can be compared with the MediaBrowserActivity constants everywhere in this
                    // class.
                    mSelectedTab = menuAdapter.getItem(position).getAction();
                    hideFilterList(mSelectedTab == MediaBrowserActivity.TAB_BROWSE);
                    if (mListener != null) {
                        mListener.onActionMediaSelected(mSelectedTab);
                    }
                }
            }
        });
        
        mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
                mFilterListView.setItemChecked(position, true); //Set the new menu item selected
                if (mListener != null) {
                    FilterAdapter filterAdapter = (FilterAdapter)mFilterListView.getAdapter();
                    // Passes the item's filter type; in FilterAdapter that value equals the
                    // position.
                    mListener.onFilterApplied(filterAdapter.getItem(position).getFilterType());
                }
            }
        });
        
        mSortButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                showSortDialog();
            }        
        });
        
        // Set when setSelectedTab was called before the views existed. Posting instead of running
        // it lets this callback finish first, and the replayed call clears the field.
        if (mRunActionWhenReady != null) {
            mHandler.post(mRunActionWhenReady);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sliding_menu, container, false);
        mMenuListView = (ListView)v.findViewById(R.id.list);
        mFilterListView = (ListView)v.findViewById(R.id.list2);
        mSortButton = (Button)v.findViewById(R.id.spinner);
        TextView libraryHeader = (TextView)v.findViewById(android.R.id.text1);
        mFilterHeader = (TextView)v.findViewById(android.R.id.text2);
        TextView sortHeader = (TextView)v.findViewById(R.id.text3);
        mFilterHeaderLine = v.findViewById(R.id.filter_header_line);
        // mFont was already loaded in onCreate, which runs before this method.
        libraryHeader.setTypeface(mFont);
        mFilterHeader.setTypeface(mFont);
        sortHeader.setTypeface(mFont);
        mSortButton.setTypeface(mFont);
        
        return v;
    }

    public void setOnMenuActionListener(OnMenuActionListener listener) {
        mListener = listener;
    }
    
    /**
     * Sets which tabs available in this menu
     */
    public void setTabVisible(int action, boolean visible) {
        // Once the list has its adapter, invalidateMenu rebuilds the rows and redraws them so
        // isEnabled picks up the change; before that the value is only stored and used when the
        // adapter first draws.
        mVisibleTabs.put(action, visible);
        if (mMenuListView != null) {
            Adapter adapter = mMenuListView.getAdapter();
            if (adapter != null) {
                ((MediaActionAdapter)adapter).invalidateMenu();
            }
        }
    }
    
    public boolean getTabVisible(int action) {
        // Returns false for an action never passed to setTabVisible.
        return mVisibleTabs.get(action);
    }
    
    /**
     * Pending tab selection recorded while the list view or activity is unavailable; each new
     * deferred call replaces it, so only the last request is replayed.
     */
    private Runnable mRunActionWhenReady = null;
    
    /**
     * Highlights the row for action, optionally notifies the listener, and restyles the filter and
     * sort controls through setupForTab. Without a list view or activity, the same call is wrapped
     * in mRunActionWhenReady for onActivityCreated to post later.
     */
    public void setSelectedTab(final int action, final boolean notifyListener) {
        if (mMenuListView != null && getActivity() != null) {
            // Cancels a replay that is already posted, so an older deferred request cannot
            // override this newer one.
            mHandler.removeCallbacks(mRunActionWhenReady);
            mRunActionWhenReady = null;
            mSelectedTab = action;
            Adapter adapter = mMenuListView.getAdapter();
            if (adapter != null && !adapter.isEmpty()) {
                MediaActionAdapter menuAdapter = ((MediaActionAdapter)adapter);
                // Sub-screens have no row of their own, so a single TV show highlights TV Shows
                // and a single folder highlights Videos. Only a direct match stops the loop early;
                // each tab appears once in addTabs, so the other branches check at most one row.
                // An action that matches no row leaves the highlight unchanged.
                for (int i = 0; i < menuAdapter.getCount(); i++) {
                    if (action == MediaBrowserActivity.TAB_SINGLE_TV_SHOW) { //In tv seasons, we want to check off Tv Shows
                        if (MediaBrowserActivity.TAB_TV_SHOWS == menuAdapter.getItem(i).getAction()) {
                            mMenuListView.setItemChecked(i, true);
                        }
                    } else if (action == MediaBrowserActivity.TAB_SINGLE_FOLDER) { //Inside a folder, we want to check off Videos
                        if (MediaBrowserActivity.TAB_VIDEOS == menuAdapter.getItem(i).getAction()) {
                            mMenuListView.setItemChecked(i, true);
                        }
                    } else if (action == menuAdapter.getItem(i).getAction()) {
                        mMenuListView.setItemChecked(i, true);
                        break;
                    }
                }
            }
            // The listener receives the requested action itself, for example TAB_SINGLE_FOLDER,
            // not the parent tab that was highlighted.
            if (notifyListener && mListener != null) {
                mListener.onActionMediaSelected(mSelectedTab);
            }
            setupForTab(mSelectedTab);
        } else {
            mRunActionWhenReady = new Runnable() {
                @Override
                public void run() {
                    setSelectedTab(action, notifyListener);
                }
            };
        }
    }
    
    /**
     * Changes sort button text, marks the stored filter as checked and shows or hides the filter list
     */
    public void setupForTab(int action) {
        // Zero defaults mean the first filter and sort code 0; they stay in place when the App is
        // unavailable or the action has no case below.
        int selectedFilter = 0;
        int selectedSort = 0;
        App app = getApp();
        switch (action) {
            case MediaBrowserActivity.TAB_MOVIES:
                if (app != null) {
                    selectedFilter = app.getFilterMovies();
                    selectedSort = app.getSortMovies();
                }
                break;
            case MediaBrowserActivity.TAB_TV_SHOWS:
                if (app != null) {
                    selectedFilter = app.getFilterTvShows();
                    selectedSort = app.getSortTvShows();
                }
                break;
            // The Videos tab reads the folder sort setting, which matches the codes 10 and 11
            // offered for it in showSortDialog, while a single folder reads the video sort
            // setting.
            case MediaBrowserActivity.TAB_VIDEOS:
                if (app != null) {
                    selectedFilter = app.getFilterVideos(); //We apply same filter as videos in folders
                    selectedSort = app.getSortFolders();
                }
                break;
            case MediaBrowserActivity.TAB_SINGLE_FOLDER:
                if (app != null) {
                    selectedFilter = app.getFilterVideos();
                    selectedSort = app.getSortVideos();
                }
                break;
            // Browse keeps filter 0 because its filter list is hidden.
            case MediaBrowserActivity.TAB_BROWSE:
                if (app != null) {
                    selectedSort = app.getSortFiles();
                }
                break;
            case MediaBrowserActivity.TAB_SINGLE_TV_SHOW:
                if (app != null) {
                    selectedFilter = app.getFilterTvShows();
                    selectedSort = app.getSortTvEpisodes();
                }
                break;
            default:
                break;
        }
        // The stored filter value is used directly as a list position; this works because
        // FilterAdapter puts filter type n at position n for 0, 1 and 2.
        mFilterListView.setItemChecked(selectedFilter, true);
        // getSortTitle returns null for a code without a case, and a null text leaves the button
        // empty.
        mSortButton.setText(getSortTitle(selectedSort));
        hideFilterList(action == MediaBrowserActivity.TAB_BROWSE);
    }
    
    public int getSelectedFilter() {
        // Maps the checked position back through FilterAdapter; returns 0 while the list has no
        // adapter.
        FilterAdapter filterAdapter = (FilterAdapter)mFilterListView.getAdapter();
        return filterAdapter!=null ? filterAdapter.getItem(mFilterListView.getCheckedItemPosition()).getFilterType() : 0;
    }
    
    public void setSelectedFilter(int action) {
        // Takes a list position, which equals the filter type for FilterAdapter's rows.
        mFilterListView.setItemChecked(action, true);
    }

    /**
     * Offers only the sort codes that belong to the current tab, preselects the stored one, and on
     * a pick notifies the listener and relabels the button.
     */
    private void showSortDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.action_sort);
        final ArrayList<SortItem> items = new ArrayList<SortItem>();
        int currentSortValue = -1;
        switch (mSelectedTab) {
            case MediaBrowserActivity.TAB_MOVIES:
                items.add(new SortItem(0, getSortTitle(0)));
                items.add(new SortItem(1, getSortTitle(1)));
                items.add(new SortItem(4, getSortTitle(4)));
                items.add(new SortItem(5, getSortTitle(5)));
                items.add(new SortItem(6, getSortTitle(6)));
                items.add(new SortItem(7, getSortTitle(7)));
                currentSortValue = getApp().getSortMovies();
                break;
            case MediaBrowserActivity.TAB_TV_SHOWS:
                items.add(new SortItem(0, getSortTitle(0)));
                items.add(new SortItem(1, getSortTitle(1)));
                currentSortValue = getApp().getSortTvShows();
                break;
            case MediaBrowserActivity.TAB_SINGLE_TV_SHOW:
                items.add(new SortItem(8, getSortTitle(8)));
                items.add(new SortItem(9, getSortTitle(9)));
                currentSortValue = getApp().getSortTvEpisodes();
                break;
            case MediaBrowserActivity.TAB_SINGLE_FOLDER:
                items.add(new SortItem(2, getSortTitle(2)));
                items.add(new SortItem(3, getSortTitle(3)));
                items.add(new SortItem(4, getSortTitle(4)));
                items.add(new SortItem(5, getSortTitle(5)));
                items.add(new SortItem(6, getSortTitle(6)));
                items.add(new SortItem(7, getSortTitle(7)));
                currentSortValue = getApp().getSortVideos();
                break;
            case MediaBrowserActivity.TAB_VIDEOS:
                items.add(new SortItem(10, getSortTitle(10)));
                items.add(new SortItem(11, getSortTitle(11)));
                currentSortValue = getApp().getSortFolders();
                break;
            case MediaBrowserActivity.TAB_BROWSE:
                items.add(new SortItem(0, getSortTitle(0)));
                items.add(new SortItem(1, getSortTitle(1)));
                items.add(new SortItem(4, getSortTitle(4)));
                items.add(new SortItem(5, getSortTitle(5)));
                currentSortValue = getApp().getSortFiles();
                break;
        }
        
        // If the stored value is not among the offered codes, selected stays 0 and the first
        // choice is shown as selected. On the TV Shows tab with stored sort 4, for example, the
        // dialog offers 0 and 1 and preselects 0.
        int selected = 0;
        String[] itemsArray = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemsArray[i] = items.get(i).getTitle();
            if (items.get(i).getSort() == currentSortValue) {
                selected = i;
            }
        }
        // which is an index into items, so items.get(which) recovers the sort code behind the
        // chosen title.
        dialog.setSingleChoiceItems(itemsArray, selected, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onSortApplied(items.get(which).getSort());
                }
                // This fragment only reads stored sort values; the new one is passed to the
                // listener and the label is updated here directly.
                mSortButton.setText(getSortTitle(items.get(which).getSort()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Codes 0, 2 and 10 share the title A to Z label and 1, 3 and 11 the Z to A label; 4 and 5
     * form the size pair, 6 and 7 the duration pair, and 8 and 9 oldest and newest. Any other code
     * yields null.
     */
    private String getSortTitle(int sort) {
        String title = null;
        switch (sort) {
            case 8:
                title = getString(R.string.action_sort_oldest);
                break;
            case 9:
                title = getString(R.string.action_sort_newest);
                break;
            case 6:
                title = getString(R.string.action_sort_duration_09);
                break;
            case 7:
                title = getString(R.string.action_sort_duration_90);
                break;
            case 0:
            case 2:
            case 10:
                title = getString(R.string.action_sort_title_az);
                break;
            case 1:
            case 3:
            case 11:
                title = getString(R.string.action_sort_title_za);
                break;
            case 4:
                title = getString(R.string.action_sort_size_09);
                break;
            case 5:
                title = getString(R.string.action_sort_size_90);
                break;
        }
        return title;
    }
    
    private void hideFilterList(boolean hide) {
        // The filter header, its divider line and the list always change together; GONE also frees
        // their space in the layout.
        int visibility = hide ? View.GONE : View.VISIBLE;
        mFilterHeader.setVisibility(visibility);
        mFilterHeaderLine.setVisibility(visibility);
        mFilterListView.setVisibility(visibility);
    }
    
    /**
     * Pairs a sort code with its label for the sort dialog.
     */
    private class SortItem {
        
        private int sort = -1;
        private String title = "";
        
        public SortItem(int sort, String title) {
            this.sort = sort;
            this.title = title;
        }
        
        public int getSort() {
            return sort;
        }
        
        public String getTitle() {
            return title;
        }
    }
    
    /**
     * Pairs a filter code with its label; in FilterAdapter the code always equals the row
     * position.
     */
    private class FilterItem {
        
        private int filterType = -1;
        private String title = "";
        
        public FilterItem(int filterType, String title) {
            this.filterType = filterType;
            this.title = title;
        }
        
        public String getTitle() {
            return title;
        }
        
        public int getFilterType() {
            return filterType;
        }
    }
    
    /**
     * One tab row: the tab action constant, its label and its icon resource.
     */
    private class ActionItem {
        
        private int action = -1;
        private int iconResId = -1;
        private String title = "";
        
        public ActionItem(int action, String title, int iconResId) {
            this.action = action;
            this.title = title;
            this.iconResId = iconResId;
        }
        
        public int getIconResId() {
            return iconResId;
        }
        
        public String getTitle() {
            return title;
        }
        
        public int getAction() {
            return action;
        }
    }
    
    /**
     * Lists a fixed set of four tabs; visibility only enables or dims a row and never removes it,
     * so tab positions stay the same.
     */
    private class MediaActionAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private ArrayList<ActionItem> mMenuItems;
        
        public MediaActionAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            addTabs();
        }
        
        private void addTabs() {
            // Builds a new list each time; invalidateMenu calls this again, which also re-reads
            // the label strings.
            mMenuItems = new ArrayList<ActionItem>();
            mMenuItems.add(new ActionItem(MediaBrowserActivity.TAB_MOVIES, getString(R.string.tab_movies), R.drawable.ic_action_movie));
            mMenuItems.add(new ActionItem(MediaBrowserActivity.TAB_TV_SHOWS, getString(R.string.tab_tvshows), R.drawable.ic_action_tv));
            mMenuItems.add(new ActionItem(MediaBrowserActivity.TAB_VIDEOS, getString(R.string.tab_videos), R.drawable.ic_action_video));
            mMenuItems.add(new ActionItem(MediaBrowserActivity.TAB_BROWSE, getString(R.string.tab_browse), R.drawable.ic_action_browse));
        }
        
        private boolean checkTabVisible(int tabEnum) {
            return mVisibleTabs.get(tabEnum);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            // Tells the list that some rows may be disabled, with the state of each row given by
            // isEnabled.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return checkTabVisible(getItem(position).getAction());
        }
        
        public void invalidateMenu() {
            addTabs();
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public ActionItem getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one in, otherwise inflates a new one.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_sliding_menu, parent, false);
            }
            
            ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
            TextView title = (TextView)convertView.findViewById(android.R.id.title);
            Drawable iconDrawable = getActivity().getResources().getDrawable(getItem(position).getIconResId());
            title.setText(getItem(position).getTitle());
            title.setTypeface(mFont);
            // Disabled tabs are drawn at about half opacity: text color 0x7FCDCDCD and icon alpha
            // 127, against 0xFFCDCDCD and 255 when enabled.
            if (!isEnabled(position)) {
                title.setTextColor(0x7FCDCDCD);
                iconDrawable.setAlpha(127);
            } else {
                title.setTextColor(0xFFCDCDCD);
                iconDrawable.setAlpha(255);
            }
            icon.setImageDrawable(iconDrawable);
            return convertView;
        }
    }

    /**
     * Three fixed filters whose codes 0, 1 and 2 equal their positions; setupForTab and
     * setSelectedFilter depend on this when they pass a code as a position.
     */
    private class FilterAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private ArrayList<FilterItem> mFilterItems;
        
        public FilterAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mFilterItems = new ArrayList<FilterItem>();
            mFilterItems.add(new FilterItem(0, getString(R.string.action_filter_show_all)));
            mFilterItems.add(new FilterItem(1, getString(R.string.action_filter_unwatched_only)));
            mFilterItems.add(new FilterItem(2, getString(R.string.action_filter_unfinished_only)));
        }
        
        @Override
        public int getCount() {
            return mFilterItems.size();
        }

        @Override
        public FilterItem getItem(int position) {
            return mFilterItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_sliding_menu_filter, parent, false);
            }
            TextView title = (TextView)convertView.findViewById(android.R.id.title);
            title.setText(getItem(position).getTitle());
            title.setTypeface(mFont);
            return convertView;
        }
    }
    
    private App getApp() {
        // Returns null when the fragment has no activity; setupForTab then keeps its zero
        // defaults.
        return getActivity() != null ? (App)getActivity().getApplication() : null;
    }
    
    /**
     * Host callbacks: action is a tab constant, sort is one of the codes offered by
     * showSortDialog, and filter is a FilterAdapter filter type.
     */
    public interface OnMenuActionListener {
        public void onActionMediaSelected(int action);
        public void onSortApplied(int sort);
        public void onFilterApplied(int filter);
    }
    
}
