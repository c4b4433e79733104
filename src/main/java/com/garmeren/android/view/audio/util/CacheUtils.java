/*
 * Keeps a shared, static in-memory list of up to five distinct audio entries, and saves it to a
 * private SharedPreferences file named "LocalMusic". Saving Java-serializes the list,
 * Base64-encodes the bytes and stores the string under the current profile id. Loading reverses
 * this to rebuild a list, which setAll can feed back into memory. Both saving and loading catch
 * exceptions and print their stack traces.
 */
package com.garmeren.android.view.audio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.view.audio.entry.AudioEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CacheUtils {

    /**
     * Insertion order is kept, with the oldest entry at the head.
     */
    private static LinkedList<AudioEntry> addAudioTracks = new LinkedList<AudioEntry>();

    /** 数据零时的缓存 */
    public static void setMusicData(AudioEntry decAudio) {
        // Duplicates are judged by AudioEntry's equals.
        if (!addAudioTracks.contains(decAudio)) {
            // When the list is full, the oldest entry is dropped, so the list never holds more
            // than five. For example, adding a sixth distinct entry removes the first and keeps
            // entries two to six.
            if (addAudioTracks.size() >= 5) {
                addAudioTracks.removeFirst();
            }
            addAudioTracks.add(decAudio);
        }
    }

    /**
     * 数据零时的缓存
     */
    public static LinkedList<AudioEntry> getMusicData() {
        return addAudioTracks;
    }

    /**
     * 将数据存储到文件
     */
    public static void setMusicDataToFile(Context context) {
        // An empty list is not written, so any earlier saved copy stays in place.
        if (addAudioTracks.size() != 0) { // 如果list列表的长度不等于0 才存储
            try {
                put(context, AppConfiguration.get().PROFILE_ID+"", addAudioTracks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将数据存文件中拿出来
     */
    public static <E extends Serializable> List<E> getMusicDataToFile(Context context, String key) {
        List<E> list = null;
        try {
            // The cast is unchecked, and any exception during reading leaves the result null, so
            // callers must handle null.
            list = (List<E>) get(context, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static void put(Context context, String key, Object obj) throws IOException {
        if (obj == null) {
            return;
        } // 判断要保存的对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 初始化一个字节数组输出流
        ObjectOutputStream oos = new ObjectOutputStream(baos); // 对象转换成流
        // Serializing the list requires every AudioEntry in it to be serializable.
        oos.writeObject(obj);
        // 将要保存的对象转换成base64密文
        String objectStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        baos.close(); // 关闭两个流
        oos.close();
        putParam(context, key, objectStr);
    }

    private static void putParam(Context context, String paramName, String value) {
        SharedPreferences sp = context.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(paramName, value);
        editor.commit();
    }

    /** 从SharedPreferences中获取对象的字符串 */
    private static Object get(Context context, String key) throws IOException, ClassNotFoundException {
        // An absent key yields "1", which is not empty, so it goes on to decoding instead of
        // returning null here.
        String wordBase64 = getStringParam(context, key, "1");
        // 将base64密文转换成对象
        if (TextUtils.isEmpty(wordBase64)) {
            return null;
        }
        byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object obj = ois.readObject();
        bais.close();
        ois.close();
        return obj;
    }

    private static String getStringParam(Context context, String paramName, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE);
        return sp.getString(paramName, defValue);
    }

    /** 将缓存中的数据清掉 */
    public static void clearCache() {
        // Only the in-memory list is cleared; the saved copy in SharedPreferences is kept.
        addAudioTracks.clear();
    }

    /** Adds each entry through setMusicData, with its duplicate check and five-entry cap. */
    public static void setAll(List<AudioEntry> musicDataToFile) {
        for (AudioEntry e : musicDataToFile) setMusicData(e);
    }

    public static int getMusicCurrentPosition(AudioEntry audioEntry) {
        int postion = 0;
        for (int i = 0; i < addAudioTracks.size(); i++) {
            // Entries are matched by fileUrl rather than equals. The result is 0 both for a match
            // at the head and when nothing matches.
            if (addAudioTracks.get(i).fileUrl.equals(audioEntry.fileUrl)) {
                postion = i;
                break;
            }
        }
        return postion;
    }

}
