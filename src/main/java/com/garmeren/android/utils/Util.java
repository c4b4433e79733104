package com.garmeren.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.garmeren.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for sizes, colors, default faces, styled text, validation, distances and number
 * formats; the class cannot be instantiated.
 */
public final class Util {
    /** Size in pixels of a default face drawn without an explicit size. */
    private static final int DEFAULT_FACE_SIZE = 128;
    /**
     * Earth radius in metres (the equatorial radius), so distance returns metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * The first "WxH" run of digits in a file name, e.g. "640x480".
     */
    private static final Pattern SIZE_HINT = Pattern.compile("(\\d+)[xX](\\d+)");
    private static final Random RANDOM = new Random();

    /**
     * Palette for default faces, tile backgrounds, name colors and the drawing color picker.
     */
    public static final int[] colors = new int[]{
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB,
            0xFF1E88E5, 0xFF039BE5, 0xFF00897B, 0xFF43A047, 0xFFF4511E,
            0xFF6D4C41, 0xFF546E7A};

    private Util() {
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5, which is 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Background color for an id: the same id always gets the same palette color.
     */
    public static int getBackgroundColor(long id) {
        // With 12 colors, id 25 gives index 1. Changing the palette's length or order changes the
        // color of every id.
        return colors[(int) (Math.abs(id) % colors.length)];
    }

    /**
     * Name/face color for an id, from the same palette as getBackgroundColor.
     */
    public static int getFontColor(long id) {
        return colors[(int) (Math.abs(id) % colors.length)];
    }

    public static int getRandomColor() {
        return colors[RANDOM.nextInt(colors.length)];
    }

    /**
     * Initials for a default face. A Chinese name gives its family-name character (last name);
     * other names give the upper-cased first letters of first and last name, e.g. "Ann Lee" -> "AL".
     */
    public static String getShortName(String firstName, String lastName) {
        if (SpellUtil.hasChinese(firstName) || SpellUtil.hasChinese(lastName)) {
            if (!TextUtils.isEmpty(lastName))
                return lastName.substring(0, 1);
            return firstName.substring(0, 1);
        }
        StringBuilder sb = new StringBuilder();
        if (firstName != null && firstName.trim().length() > 0)
            sb.append(firstName.trim().charAt(0));
        if (lastName != null && lastName.trim().length() > 0)
            sb.append(lastName.trim().charAt(0));
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    public static Bitmap drawDefaultFace(String text, int color) {
        return drawDefaultFace(text, color, DEFAULT_FACE_SIZE);
    }

    /**
     * A size x size bitmap with a filled circle of the color and the text centered on it in white.
     * A null or empty text gives the plain colored circle.
     */
    public static Bitmap drawDefaultFace(String text, int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(text)) {
            // Two or more characters get smaller text; at 128 px that is about 49 px instead of 64
            // px.
            drawCenteredText(canvas, text, size / (text.length() > 1 ? 2.6f : 2f), size / 2f, size / 2f);
        }
        return bitmap;
    }

    /**
     * A circle of the given radius filled with the color, with the text in white at textSize
     * pixels; used for map cluster markers.
     */
    public static Bitmap drawTextIcon(String text, int color, int radius, int textSize) {
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        drawCenteredText(canvas, text, textSize, radius, radius);
        return bitmap;
    }

    /**
     * The icon drawn, at its own size, in the middle of a filled circle of the color whose
     * diameter is 1.6 times the icon's larger side.
     */
    public static Bitmap drawOverIcon(Bitmap icon, int color) {
        int side = Math.max(icon.getWidth(), icon.getHeight());
        // A 40 px icon gets a 64 px circle.
        int size = (int) (side * 1.6f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The offsets center the icon, e.g. (64 - 40) / 2 = 12.
        canvas.drawBitmap(icon, (size - icon.getWidth()) / 2f, (size - icon.getHeight()) / 2f, null);
        return bitmap;
    }

    private static void drawCenteredText(Canvas canvas, String text, float textSize, float cx, float cy) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // drawText places the baseline at y. Subtracting the bounds' center, which lies above the
        // baseline, puts the text's visual middle on cy.
        canvas.drawText(text, cx, cy - bounds.exactCenterY(), textPaint);
    }

    /**
     * Decode size for a view size. A negative value (MATCH_PARENT or WRAP_CONTENT) stands for the
     * screen width, 0 is kept (Picasso then keeps the aspect ratio), and a width wider than the
     * screen is scaled down to it with the height in proportion. Both 0 gives the screen width.
     */
    public static int[] resize(int width, int height) {
        // The system resources give the screen size without a context.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int w = width < 0 ? screenWidth : width;
        int h = height < 0 ? screenWidth : height;
        if (w == 0 && h == 0) {
            w = screenWidth;
        }
        if (w > screenWidth) {
            // The height is scaled in long to avoid overflow, e.g. 2160x1080 on a 1080 px screen
            // becomes 1080x540.
            h = (int) ((long) h * screenWidth / w);
            w = screenWidth;
        }
        return new int[]{w, h};
    }

    /**
     * {width, height} for showing the image of url at targetWidth. A "WxH" size hint in the
     * url's file name (for example "photo_640x480.jpg") gives the height in proportion; without
     * one the height is 0, which lets Picasso keep the image's own aspect ratio.
     */
    public static int[] parseImageUrlSize(String url, int targetWidth) {
        if (!TextUtils.isEmpty(url)) {
            // Only the file name is searched, so digits in the host or path cannot match; with no
            // '/' the whole url is used.
            String name = url.substring(url.lastIndexOf('/') + 1);
            Matcher m = SIZE_HINT.matcher(name);
            if (m.find()) {
                try {
                    int w = Integer.parseInt(m.group(1));
                    int h = Integer.parseInt(m.group(2));
                    if (w > 0 && h > 0) {
                        // E.g. a targetWidth of 360 with a 640x480 hint gives a height of 270.
                        return new int[]{targetWidth, (int) ((long) targetWidth * h / w)};
                    }
                } catch (NumberFormatException e) {
                    // too many digits: no usable hint
                }
            }
        }
        return new int[]{targetWidth, 0};
    }

    /**
     * Sets HTML text (links, bold and the like); null shows as empty.
     */
    public static void setRichText(TextView textView, String text) {
        textView.setText(TextUtils.isEmpty(text) ? "" : Html.fromHtml(text));
    }

    /**
     * Shows base with value filled in (see fill) followed by the icon, drawn at the text's height.
     */
    public static void setRichTextIcon(TextView textView, String base, String value, int iconRes) {
        String text = fill(base, value) + " ";
        // The "*" is a placeholder character that the ImageSpan draws over; the span covers
        // exactly that character.
        SpannableString span = new SpannableString(text + "*");
        Drawable drawable = textView.getResources().getDrawable(iconRes);
        int size = (int) textView.getTextSize();
        // Without bounds the drawable has zero size and shows nothing.
        drawable.setBounds(0, 0, size, size);
        span.setSpan(new ImageSpan(drawable), text.length(), text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    /**
     * The whole text in the color resource.
     */
    public static SpannableString getColorSpan(Resources res, String text, int colorRes) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(res.getColor(colorRes)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * base with value filled in (see fill), only the value in the color resource.
     */
    public static SpannableString getColorSpan(Resources res, String value, String base, int colorRes) {
        String text = fill(base, value);
        int at = base.indexOf("%s");
        // This must match where fill puts the value: at "%s", or after the space it adds. E.g.
        // base "Price" with value "5" gives "Price 5", and the value starts at 6.
        int start = at >= 0 ? at : base.length() + 1;
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(res.getColor(colorRes)), start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * value put where base has "%s", or after base and a space when it has none.
     */
    private static String fill(String base, String value) {
        int at = base.indexOf("%s");
        if (at >= 0) {
            return base.substring(0, at) + value + base.substring(at + 2);
        }
        return base + " " + value;
    }

    /**
     * True for a non-empty run of digits, such as a numeric file id or a phone number.
     */
    public static boolean validateNumber(String s) {
        // The whole string must be digits: no sign, and any length, unlike isLong.
        return s != null && s.matches("\\d+");
    }

    public static boolean isInteger(String s) {
        if (s == null)
            return false;
        try {
            // This accepts a leading sign but only values in int range.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLong(String s) {
        if (s == null)
            return false;
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean validateFloat(String s) {
        if (s == null)
            return false;
        try {
            // Float.parseFloat also accepts "NaN", "Infinity", a trailing f or d, and surrounding
            // whitespace.
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for an http or https address.
     */
    public static boolean validateUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /**
     * A usable position: both values set, in range, and not the unset 0,0.
     */
    public static boolean validateLocation(Double lat, Double lng) {
        if (lat == null || lng == null)
            return false;
        // 0,0 is taken as an unset position, even though it is a real place.
        if (lat == 0 && lng == 0)
            return false;
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /**
     * Great-circle distance in metres between two positions.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2) - Math.toRadians(lng1);
        // This is the haversine formula. The min below clamps rounding just above 1, which would
        // make asin return NaN.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * A distance in metres as text: under 1000 in whole metres ("350 m"), otherwise in
     * kilometres with one decimal ("2.5 km").
     */
    public static String convertDistance(Context context, Double meters) {
        if (meters < 1000) {
            return context.getString(R.string.distance_meters, (int) Math.round(meters));
        }
        return context.getString(R.string.distance_kilometers, meters / 1000);
    }

    public static String joinString(List<String> strings, String separator) {
        return TextUtils.join(separator, strings);
    }

    public static String joinString(String[] strings, String separator) {
        return TextUtils.join(separator, strings);
    }

    /**
     * The last path segment of a URL without its query, e.g. "http://h/a/b.mp4?x=1" -> "b.mp4".
     */
    public static String parseFileName(String url) {
        String name = url;
        // The query is cut first, so a '/' inside it is not taken as a path separator.
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * An integer with a DecimalFormat pattern, e.g. (1234567, ",###") -> "1,234,567".
     */
    public static String parseInt(Integer value, String pattern) {
        // US symbols keep "," for grouping and "." for decimals on every device locale.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * A number with a DecimalFormat pattern, e.g. (12.345, "0.##") -> "12.35".
     */
    public static String parseDouble(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * A number rounded by a DecimalFormat pattern, e.g. (22.5467, "0.##") -> 22.55.
     */
    public static double formatDouble(double value, String pattern) {
        // This only works for patterns without grouping, since "1,234" does not parse back; the US
        // symbols guarantee a "." decimal point.
        return Double.parseDouble(parseDouble(value, pattern));
    }

    /**
     * A count in short form: 999 -> "999", 1234 -> "1.2K", 2500000 -> "2.5M".
     */
    public static String floatString(Integer count) {
        if (count < 1000)
            return String.valueOf(count);
        // "0.#" keeps at most one decimal and drops ".0", so 1000 gives "1K". DecimalFormat rounds
        // half-even, so 1250 gives "1.2K".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        if (count < 1000000)
            return format.format(count / 1000.0) + "K";
        return format.format(count / 1000000.0) + "M";
    }

    public static long[] toPrimitives(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Unboxing throws on a null element, so every element must be non-null.
            result[i] = values[i];
        }
        return result;
    }

    /**
     * JSON text as read from a file, without the byte-order mark some editors put first (Gson
     * rejects it).
     */
    public static String readEncodingJson(String text) {
        // U+FEFF at the start is the byte-order mark.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text.trim();
    }

    /**
     * A random 32-character hex string, used as a one-time nonce.
     */
    public static String getUnique() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
