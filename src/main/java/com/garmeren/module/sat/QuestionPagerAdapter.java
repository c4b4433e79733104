/*
 * Serves the given fragments as the pages of one question in list order, with page titles taken
 * from the parallel title list.
 */
package com.garmeren.module.sat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of one question (answers, hint); tab titles come from the title list by position.
 */
public class QuestionPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;
    private List<String> mTitles;

    public QuestionPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A title list shorter than the page list leaves the remaining tabs untitled: with 2 pages
        // and 1 title, page 1 gets null.
        return position < mTitles.size() ? mTitles.get(position) : null;
    }
}
