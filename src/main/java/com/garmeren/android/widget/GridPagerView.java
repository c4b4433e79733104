/*
 * Pages a grid of tiles. The nested adapter inflates one GridLayout per page and asks a
 * TileFactory for a tile for each cell, using an index that runs on across pages. It records each
 * page's tile holders in a map keyed by page position. instantiateItem adds a map entry and
 * destroyItem removes it, so the map tracks the pages the pager currently holds. The adapter also
 * implements the page-change callback and forwards the selected page to an optional PagerLisnter.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridPagerView extends ViewPager {
    public GridPagerView(Context context) {
        super(context);
    }

    public GridPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class GridPagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {
        public int row = 0;
        public int column;
        private int pagecount = 0;
        private PagerLisnter mPageLisnter;
        private Context context;
        private TileFactory mTileFactory;
        /**
         * Maps a page position to the holders created for that page, so callers can reach the
         * tiles of instantiated pages through getHolderCache.
         */
        private Map<Integer, List<TileHolder>> holderCache = new HashMap<>();

        public GridPagerAdapter(Context ctx, int size, int col, int row, TileFactory fact) {
            this(ctx, size, col, row, fact, null);
        }

        public GridPagerAdapter(Context ctx, int size, int col, int row, TileFactory fact, PagerLisnter listnter) {
            column = col;
            this.row = row;
            // The page count is size divided by twice the column count, rounded up; row plays no
            // part. Example: size 10 with 3 columns gives 10 / 6 = 1, plus 1 for the remainder of
            // 4, so 2 pages.
            pagecount = size / (column * 2);
            if (size % (col * 2) > 0) {
                pagecount++;
            }
            context = ctx;
            mTileFactory = fact;
            mPageLisnter = listnter;
        }

        public void setColumn(int col) {
            column = col;
        }

        public Map<Integer, List<TileHolder>> getHolderCache() {
            return holderCache;
        }

        @Override
        public int getCount() {
            return pagecount;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page is the GridLayout itself, so an identity check matches a view to its key.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_layout, null, false);
            GridLayout gridLayout = (GridLayout) view;
            gridLayout.setColumnCount(column);
            if (row > 0) {
                gridLayout.setRowCount(row);
            }
            // Cells per page come from the inflated grid, so with a row of 0 the row count stays
            // as the layout defines it. Example: 3 columns and 2 rows on page 2 give length 6 and
            // tiles 12 to 17. The factory must accept every index this produces.
            int length = gridLayout.getColumnCount() * gridLayout.getRowCount();
            int startIndex = pos * length;
            List<TileHolder> holders = new ArrayList<>();
            for (int i = startIndex; i < startIndex + length; i++) {
                TileHolder tileHolder = mTileFactory.createTile(i);
                gridLayout.addView(tileHolder.getView(), getLayout(i));
                holders.add(tileHolder);
            }
            container.addView(gridLayout);
            holderCache.put(pos, holders);
            return gridLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Drops the page's entry so getHolderCache stays limited to pages still attached.
            List<TileHolder> holders = holderCache.remove(position);
            holders.clear();
        }

        public GridLayout.LayoutParams getLayout(int i) {
            // Places a running index within its page using this.row and column. With 2 rows and 3
            // columns, index 7 gives 7 % 6 = 1, which is row 0, column 1. A column weight of 1
            // plus FILL_HORIZONTAL spreads the tiles across the width.
            GridLayout.Spec row = GridLayout.spec(i % (this.row * column) / column);
            GridLayout.Spec col = GridLayout.spec(i % (this.row * column) % column, 1f);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(row, col);
            layoutParams.setGravity(Gravity.FILL_HORIZONTAL);
            return layoutParams;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (mPageLisnter != null) {
                mPageLisnter.onPageChanged(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public static abstract class TileHolder {
        public boolean isSelected = false;
        protected View tileView;

        public abstract View getView();
    }

    public interface TileFactory {
        TileHolder createTile(int i);
    }

    public interface PagerLisnter {
        void onPageChanged(int pos);
    }
}
