package com.garmeren.android.utils;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

public class SpellUtil {
    private static Transliterator pinyin;

    /**
     * True when the text has a Chinese (CJK ideograph) character.
     */
    public static boolean hasChinese(String text) {
        if (text == null)
            return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Covers the CJK Unified Ideographs (4E00-9FFF) and Extension A (3400-4DBF);
            // characters outside the 16-bit range are not checked.
            if ((c >= '\u4e00' && c <= '\u9fff') || (c >= '\u3400' && c <= '\u4dbf'))
                return true;
        }
        return false;
    }

    /**
     * Sort key for a name: Chinese characters become their pinyin without tone marks or spaces,
     * e.g. "王小明" -> "wangxiaoming"; other text stays as it is. Null gives "". Before Android 10
     * (no transliterator) the text is returned unchanged.
     */
    public static String getSpells(String text) {
        if (text == null)
            return "";
        // android.icu.text.Transliterator exists from API 29 on; text without Chinese skips it on
        // every version.
        if (!hasChinese(text) || Build.VERSION.SDK_INT < 29)
            return text;
        // The lock covers both the one-time creation and every use of the shared transliterator.
        synchronized (SpellUtil.class) {
            if (pinyin == null)
                pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            // Latin-ASCII drops the tone marks; removing spaces also joins any words in the
            // non-Chinese part. Locale.US keeps lower-casing free of language-specific rules.
            return pinyin.transliterate(text).replace(" ", "").toLowerCase(Locale.US);
        }
    }
}
