/*
 * Routes a ShareEntry either to a share plugin looked up by its plugin id or, for the system id,
 * to a popup grid of share targets drawn over the activity. Each tile in that popup stores its
 * plugin id as its view tag. A tap writes that id back into the same entry, then sends it through
 * sendShare or, for the system tile, through Android's chooser with the image and link. The
 * caller's entry is therefore changed by the popup. moreShare is a separate text-only chooser of
 * title and content.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;

import java.io.File;

public class ShareHelper {
   
    private static final String TAG = "ShareHelper";

    /**
     * When pluginShare returns null for a non-system id, nothing is shown and no error is raised.
     */
    public static void sendShare(Activity activity, ShareEntry entry) {
        // plugin 5 shows the built-in share selector instead of a plugin
        if (entry.plugin!=PluginManager.PLUGIN_SYSTEM) {
            Object object = PluginManager.pluginShare(entry.plugin);
            if (object != null) {
                ShareCore share = (ShareCore) object;
                share.sendShare(activity, entry);
            }
        }
        else {
            systemShare(activity,entry);
        }
    }

    /**
     * Unlike sendShare there is no popup fallback: the system id reaches a plugin only if
     * pluginShare returns one for it, otherwise the call does nothing.
     */
    public static void sendSilent(Activity activity, ShareEntry entry) {
        Object object = PluginManager.pluginShare(entry.plugin);
        if (object != null) {
            ShareCore share = (ShareCore) object;
            share.sendSilent(activity, entry);
        }
    }



    private static void systemShare(final Activity activity, final ShareEntry entry) {

        View layout = View.inflate(activity, R.layout.share_selector, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup modeContainer = (ViewGroup) layout.findViewById(R.id.mode_container);
        TextView titleView = (TextView) layout.findViewById(R.id.share_title);
        titleView.setText(R.string.share);
        // One listener serves all six tiles and reads the plugin id from the tapped tile's tag, so
        // every tile must be tagged in getShareTile.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system tile goes straight to imageShare because sendShare with the system id
                // would open this popup again.
                entry.plugin = (Integer) v.getTag();
                if (entry.plugin==PluginManager.PLUGIN_SYSTEM) {
                    imageShare(activity,entry);
                }
                else {
                    sendShare(activity, entry);
                }
                // Dismissed after dispatch, so the popup closes whichever branch ran.
                popupWindow.dismiss();
            }
        };
        // Tiles are added in this order, which fixes their grid positions; each gets its own
        // params because a LayoutParams object belongs to one view.
        modeContainer.addView(getShareTile(activity, R.color.wechat_green, R.string.wechat, R.mipmap.wechat_white, PluginManager.PLUGIN_WECHAT, clickListener), getLayout(activity));
        modeContainer.addView(getShareTile(activity, R.color.wechat_green, R.string.moments, R.mipmap.wechat_white, PluginManager.PLUGIN_TIMELINE, clickListener), getLayout(activity));
        modeContainer.addView(getShareTile(activity, R.color.weibo_yellow, R.string.weibo, R.mipmap.weibo_white, PluginManager.PLUGIN_WEIBO, clickListener), getLayout(activity));
        modeContainer.addView(getShareTile(activity, R.color.facebook_blue, R.string.facebook, R.mipmap.facebook_white, PluginManager.PLUGIN_FACEBOOK, clickListener), getLayout(activity));
        modeContainer.addView(getShareTile(activity, R.color.twitter_blue, R.string.twitter, R.mipmap.twitter_white, PluginManager.PLUGIN_TWITTER, clickListener), getLayout(activity));
        modeContainer.addView(getShareTile(activity, R.color.more, R.string.more, R.mipmap.dots_white, PluginManager.PLUGIN_SYSTEM, clickListener), getLayout(activity));
        // Focusable plus outside-touchable with a non-null background lets the back key or a touch
        // outside the popup close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the decor view, so the activity's window must already be attached.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * bg, text and icon are resource ids resolved here; type is boxed into the tag that the click
     * listener casts back to Integer.
     */
    private static View getShareTile(Activity activity, int bg, int text, int icon, int type, View.OnClickListener clickListener) {

        View tile = View.inflate(activity, R.layout.icon_name_tile, null);
        ImageView imageView = (ImageView) tile.findViewById(R.id.icon);
        TextView textView = (TextView) tile.findViewById(R.id.text);
        tile.setBackgroundColor(activity.getResources().getColor(bg));
        imageView.setImageResource(icon);
        // Insets the icon on every side so it sits smaller inside the tile.
        int padding = Util.dip2px(activity, 22);
        imageView.setPadding(padding, padding, padding, padding);
        textView.setText(activity.getString(text));
        textView.setTextColor(Color.WHITE);
        tile.setTag(type);
        tile.setOnClickListener(clickListener);
        return tile;
    }

    /**
     * An undefined start with weight 1f lets GridLayout place each tile itself and share spare
     * space equally among tiles.
     */
    private static GridLayout.LayoutParams getLayout(Activity activity) {
        GridLayout.Spec col = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.Spec row = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(col, row);
        layoutParams.setGravity(Gravity.FILL_HORIZONTAL);
        int padding = Util.dip2px(activity, 8);
        layoutParams.setMargins(padding, padding, padding, padding);
        return layoutParams;
    }


    /**
     * Shares only title and content as plain text, with no image.
     */
    public static void moreShare(Context context, ShareEntry entry) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, entry.title);
        intent.putExtra(Intent.EXTRA_TEXT, entry.content);
        context.startActivity(Intent.createChooser(intent, "Choose"));
    }

    private static void imageShare(Activity context, ShareEntry entry) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A local path wins over a remote image when both are set; with localImage empty and image
        // set, Uri.parse(image) is attached. If neither is set, no MIME type is given.
        if ( !TextUtils.isEmpty(entry.localImage) || !TextUtils.isEmpty(entry.image) ) {
            intent.putExtra(Intent.EXTRA_STREAM, TextUtils.isEmpty(entry.localImage) ? Uri.parse(entry.image) : Uri.fromFile(new File(entry.localImage)));
            intent.setType("image/*");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, entry.title);
        // The body carries entry.url, not entry.content as in moreShare.
        intent.putExtra(Intent.EXTRA_TEXT, entry.url);
        // New-task flag lets the chooser start even when the context's task state does not allow a
        // normal launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "Choose"));
    }
}
