/*
 * Builds a three-column grid under a search box. onCreateView works out the width of a square tile
 * from the screen width, inflates the layout, and sets up a GridLayoutManager whose span lookup
 * reads the adapter's fixed list of row types. That one typeList drives the item count, the view
 * type and the span size, so a title row fills the whole width and each tile takes one column.
 * Tile holders size their image from tileWidth, so onCreateView must set tileWidth before any
 * holder is created.
 */
package com.garmeren.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.SearchBox;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private SearchTileAdapter listAdapter;
    private SearchBox searchBox;
    /**
     * Side length in pixels of each square tile image, set in onCreateView and read by every
     * TileViewHolder.
     */
    private int tileWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int screenWidth = SystemUtil.getScreenWidth(getActivity());
        // Three tiles share the width left after two content margins and two gaps between tiles,
        // with integer division. For example, a 1080 px screen with a 32 px margin and a 12 px gap
        // gives (1080 - 64 - 24) / 3 = 330, which is 992 / 3 truncated.
        tileWidth = (screenWidth - getResources().getDimensionPixelSize(R.dimen.content_margin) * 2 - getResources().getDimensionPixelSize(R.dimen.grid_tile_interval_size) * 2) / 3;

        View contentView = inflater.inflate(R.layout.fragment_search, container, false);
        searchBox = (SearchBox) contentView.findViewById(R.id.search_view);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        LinearLayout.LayoutParams searchLayoutparam = (LinearLayout.LayoutParams) searchBox.getLayoutParams();
        // The top margin is the status bar height, so the search box starts below the status bar
        // and not under it.
        searchLayoutparam.topMargin = SystemUtil.getStatusBarHeight(getContext());

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        refreshLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) refreshLayout.getLayoutParams();
        // These side margins are the same content_margin taken off twice in the tileWidth sum, so
        // three tiles plus two gaps fill the row.
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.content_margin), 0, getResources().getDimensionPixelSize(R.dimen.content_margin), 0);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        // This lookup runs only during layout, after listAdapter has been assigned a few lines
        // below, so reading listAdapter here does not see null.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A title takes all 3 spans, so it always gets a row to itself. With 8 tiles after
                // the first title, the rows hold 3, 3 and 2 tiles, and the second title then
                // starts a new row.
                return listAdapter.typeList.get(position) == SearchTileAdapter.VIEWTYPE_TITLE ? 3 : 1;
            }
        });
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new SearchTileAdapter();
        listView.setAdapter(listAdapter);
        return contentView;
    }

    /**
     * Serves a fixed layout of section titles and tiles. Each position's entry in typeList gives
     * both its view type and, through the span lookup, its width.
     */
    private class SearchTileAdapter extends RecyclerView.Adapter<SearchViewHolder> {
        static final int VIEWTYPE_TITLE = 0;
        static final int VIEWTYPE_TILE = 1;

        /**
         * One entry per item, either VIEWTYPE_TITLE or VIEWTYPE_TILE. Its size is the item count.
         */
        List<Integer> typeList = new ArrayList<Integer>();

        /**
         * Two sections: a title followed by 8 tiles, then a title followed by 4 tiles, 14 items in
         * all.
         */
        public SearchTileAdapter() {
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SearchViewHolder holder;
            // The view type from getItemViewType picks the layout. Any value other than
            // VIEWTYPE_TITLE is built as a square tile.
            if (viewType == VIEWTYPE_TITLE) {
                holder = new TitleViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.search_title_tile, parent, false), viewType);
            } else {
                holder = new TileViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.search_square_tile, parent, false), viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return typeList.size() ;
        }

        @Override
        public int getItemViewType(int position) {
            return typeList.get(position);
        }
    }

    /**
     * Base holder that records the view type it was created for, so both holder kinds share one
     * adapter type.
     */
    private class SearchViewHolder extends RecyclerView.ViewHolder {
        int viewType;

        public SearchViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }


    private class TitleViewHolder extends SearchViewHolder {
        private TextView titleView;
        private TextView moreView;

        public TitleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            moreView = (TextView) itemView.findViewById(R.id.more_view);
        }
    }

    private class TileViewHolder extends SearchViewHolder {
        private ImageView imageView;
        private TextView textView;

        public TileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            // Setting both width and height to tileWidth makes the image square and sized so three
            // fit across the grid.
            imageView.getLayoutParams().width = tileWidth;
            imageView.getLayoutParams().height = tileWidth;
            // The colour is chosen once, when the holder is created, so a recycled holder keeps
            // the colour it already had.
            imageView.setBackgroundColor(Util.getRandomColor());
        }
    }
}
