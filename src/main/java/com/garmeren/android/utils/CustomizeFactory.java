package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.KMenuView;

/**
 * Builds the app-specific tiles and menus of the customize package (named by the
 * "customize_package" meta-data) by class name.
 */
public class CustomizeFactory {
    private static final String TAG = "CustomizeFactory";

    /**
     * The holder made by className's static creator(Context, ViewGroup), for example
     * "&lt;package&gt;.tile.CustomizeTile101"; null when there is no such class or creator.
     */
    public static BaseViewHolder createViewHolder(Activity activity, String className, ViewGroup parent) {
        try {
            // Every failure is caught below: missing class, missing creator, a creator that
            // throws, or a result that is not a BaseViewHolder. Callers must handle null.
            Class<?> clazz = Class.forName(className);
            // creator must be static and public with exactly (Context, ViewGroup) parameters; the
            // activity is passed as the Context.
            return (BaseViewHolder) clazz.getMethod("creator", Context.class, ViewGroup.class)
                    .invoke(null, activity, parent);
        } catch (Exception e) {
            CLog.e(TAG, "no tile " + className + ": " + e);
            return null;
        }
    }

    /**
     * The menu made by className's (Activity) constructor, for example
     * "&lt;package&gt;.kmenu.CustomizeKMenu101"; the standard CategoryView when there is no such
     * class.
     */
    public static KMenuView createKMenu(Activity activity, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // Needs a public constructor taking exactly Activity; one taking Context is not found
            // and gives the CategoryView.
            return (KMenuView) clazz.getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            CLog.e(TAG, "no menu " + className + ": " + e);
            return new CategoryView(activity);
        }
    }
}
