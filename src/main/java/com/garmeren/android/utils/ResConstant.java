/*
 * Holds resource id tables: three parallel welcome arrays of eleven entries each, where the same
 * index in texts, icons and colors describes one entry, plus ten emoji icons picked by wrapped
 * index.
 */
package com.garmeren.android.utils;

import com.garmeren.android.R;

public class ResConstant {
    public final static int[] WELCOME_TEXTS = new int[]{
            R.string.signup, R.string.app_name, R.string.facebook, R.string.twitter, R.string.weibo,
            R.string.wechat, R.string.phone, R.string.prompt_email, R.string.instagram, R.string.googleplus
            , R.string.linkedin};

    public final static int[] WELCOME_ICONS = new int[]{
            R.mipmap.people, R.mipmap.email, R.mipmap.facebook_white, R.mipmap.twitter_white, R.mipmap.weibo_white,
            R.mipmap.wechat_white, R.mipmap.phone, R.mipmap.email, R.mipmap.instagram, R.mipmap.googleplus
            , R.mipmap.linkedin};

    public final static int[] WELCOME_COLORS = new int[]{
            R.color.live_red, R.color.live_red, R.color.facebook_blue, R.color.twitter_blue, R.color.weibo_yellow,
            R.color.wechat_green, R.color.pink_2_blue, R.color.pink, R.color.pink_2_red, R.color.google_red
            , R.color.text_blue};

    /**
     * getEmojiRes wraps ids over these ten entries, so reordering or adding entries changes which
     * icon an existing id maps to.
     */
    public final static int[] EMOJI_RES = new int[]{R.mipmap.smile, R.mipmap.love,
            R.mipmap.grin, R.mipmap.shock, R.mipmap.shhh, R.mipmap.tormented, R.mipmap.shame,
            R.mipmap.mad, R.mipmap.thumbup, R.mipmap.thumbdown};

    public static int getEmojiRes(long emojiId) {
        // The id is reduced modulo the table length before the int cast, so id 23 gives index 3,
        // the shock icon.
        return EMOJI_RES[(int) (emojiId % EMOJI_RES.length)];
    }

    public static int getEmojiRes(int index) {
        // Index 12 wraps to 2, the grin icon.
        return EMOJI_RES[index % EMOJI_RES.length];
    }
}
