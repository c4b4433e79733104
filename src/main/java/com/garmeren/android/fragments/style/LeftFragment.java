/*
 * Builds a three-column grid under a search box from a fixed list of row types. onCreateView
 * computes tileWidth from the screen width, then sets up the grid so title rows span all three
 * columns and tiles take one. SearchTileAdapter holds only the row types in typeList, which the
 * span lookup also reads. TileViewHolder reads tileWidth to make each image square, so the width
 * is set before the adapter can create holders.
 */
package com.garmeren.android.fragments.style;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class LeftFragment extends Fragment {

    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private SearchTileAdapter listAdapter;
    private int tileWidth;
    private SearchBox searchBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int width = SystemUtil.getScreenWidth(getActivity());

        // Screen width minus two content margins and two tile intervals, split over three columns
        // with integer division. For example 1080 px with 30 px margins and 15 px intervals gives
        // (1080 - 60 - 30) / 3 = 330.
        tileWidth = (width - getResources().getDimensionPixelSize(R.dimen.content_margin) * 2 - getResources().getDimensionPixelSize(R.dimen.grid_tile_interval_size) * 2) / 3;

        View contentView = inflater.inflate(R.layout.fragment_search, container, false);
        searchBox = (SearchBox) contentView.findViewById(R.id.search_view);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the search box's normal handling.
                return false;
            }
        });
        // The cast needs the search box's parent to be a LinearLayout; the top margin set on these
        // params pushes the box below the status bar.
        LinearLayout.LayoutParams searchLayoutparam = (LinearLayout.LayoutParams) searchBox.getLayoutParams();
        searchLayoutparam.topMargin = SystemUtil.getStatusBarHeight(getContext());
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        refreshLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) refreshLayout.getLayoutParams();
        // Adds the content margin on both sides of the list, matching the two margins subtracted
        // when computing tileWidth.
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.content_margin), 0, getResources().getDimensionPixelSize(R.dimen.content_margin), 0);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        // Titles take all three spans and tiles one; listAdapter is only read when the grid lays
        // out, so it can be assigned after this lookup is made.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return listAdapter.typeList.get(position) == SearchTileAdapter.VIEWTYPE_TITLE? 3: 1;
            }
        });
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new SearchTileAdapter();
        listView.setAdapter(listAdapter);
        return contentView;
    }

    private class SearchTileAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        static final int VIEWTYPE_TITLE = 0;
        static final int VIEWTYPE_TILE = 1;

        /**
         * Row type per position. The 14 entries lay out as a title, eight tiles in rows of 3, 3
         * and 2, a second title on its own row, and four tiles in rows of 3 and 1.
         */
        List<Integer> typeList = new ArrayList<>();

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
            return typeList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return typeList.get(position);
        }

    }

    private class SearchViewHolder extends RecyclerView.ViewHolder  {
        /**
         * The type this holder was created for.
         */
        int viewType;
        public SearchViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;
        }
    }

    private class TitleViewHolder extends SearchViewHolder {
        private TextView titleView;
        private TextView moreView;

        public TitleViewHolder(View itemView, int type) {
            super(itemView, type);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            moreView = (TextView) itemView.findViewById(R.id.more_view);
        }
    }

    private class TileViewHolder extends SearchViewHolder {
        private ImageView imageView;
        private TextView textView;

        public TileViewHolder(View itemView, int type) {
            super(itemView, type);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            // Using tileWidth for both sides makes each image square and one grid column wide.
            imageView.getLayoutParams().width = tileWidth;
            imageView.getLayoutParams().height = tileWidth;
            // The colour is picked once when the holder is created, so a recycled holder keeps the
            // same colour.
            imageView.setBackgroundColor(Util.getRandomColor());
        }
    }
}
