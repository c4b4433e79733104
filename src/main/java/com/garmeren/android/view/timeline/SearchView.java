/*
 * Builds a search header for a timeline list and reports the user's choices through a Callback.
 * getContentView inflates the layout once and binds its views, so it must run before config, which
 * uses those views. config reads the Event's transfer info to decide whether the tag box, city box
 * and search box are shown and whether the search is a live input or a tappable label. Tag and
 * city taps open popups, and their picks are kept in tagKey and cityKey and turned into a command
 * passed to textCallback.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.CityPopupWindow;
import com.garmeren.android.view.TagPopupWindow;

public class SearchView {
    private Activity mActivity;
    private View contentView;
    /**
     * textCallback gets the command built from the picks, changedCallback gets each edit in
     * local-only mode, and clickCallback gets true from the mic button and false from a tap on the
     * search box.
     */
    public static interface Callback{
        void textCallback(String text);
        void changedCallback(String newText);
        void clickCallback(boolean bySpeech);
    }
    private TextView cityTextView,tagTextView,searchTextView;
    private View bigGlassIcon, speechBtn;
    private android.support.v7.widget.SearchView searchInputBox;
    private Callback mCallback;
    /**
     * Picked keys, or null once a pick is cleared; both persist between picks, so a city pick
     * still carries an earlier tag into the command.
     */
    private String cityKey,tagKey;
    private View tagBox,cityBox,searchBox;
    private Event mEvent;
    public SearchView(Activity act) {
        mActivity = act;
    }

    public View getContentView(){
        if (contentView == null){
            // Inflated only on the first call; later calls return the same view with the same
            // listeners.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.list_search_view, null, false);
            searchInputBox = (android.support.v7.widget.SearchView) contentView.findViewById(R.id.search_input_box);
            // Keeps the input field expanded instead of collapsing it to an icon.
            searchInputBox.setIconifiedByDefault(false);
            bigGlassIcon = contentView.findViewById(R.id.big_glass_icon);
            searchBox = contentView.findViewById(R.id.search_box);
            speechBtn = contentView.findViewById(R.id.speech_mic_icon);
            searchTextView = contentView.findViewById(R.id.search_text_view);
            tagBox = contentView.findViewById(R.id.tag_box);
            tagTextView = contentView.findViewById(R.id.tag_text_view);
            cityBox = contentView.findViewById(R.id.city_box);
            cityTextView = contentView.findViewById(R.id.city_text_view);
            speechBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.clickCallback(true);
                }
            });
        }
        return contentView;
    }

    public void config(Event event, final Callback callback){
        mEvent = event;
        String itext = event.getTransferInfo("itext");
        String pickTag = event.getTransferInfo("pickTag");
        mCallback = callback;
        // The box shows only for a non-empty pickTag, and that value becomes its label, but tagKey
        // stays unset until a tag is picked, so the initial tag is not part of the command.
        tagBox.setVisibility(TextUtils.isEmpty(pickTag) ? View.GONE : View.VISIBLE);
        tagTextView.setText(pickTag);
        tagBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTagList();
            }
        });
        // Unlike the tag box, this tests only that the key exists, so an empty pickCity value
        // still shows the box.
        cityBox.setVisibility(event.hasTransferInfo("pickCity") ? View.VISIBLE : View.GONE);
        cityBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityPopup();
            }
        });
        // itext takes priority as label and hint; without it the generic label appears only when
        // both filters are hidden, and INVISIBLE otherwise keeps the box's space in the layout.
        if (!TextUtils.isEmpty(itext)){
            searchBox.setVisibility(View.VISIBLE);
            searchTextView.setText(itext);
            searchInputBox.setQueryHint(itext);
        }else
        if (cityBox.getVisibility() == View.GONE && tagBox.getVisibility() == View.GONE){
            searchBox.setVisibility(View.VISIBLE);
            searchTextView.setText(R.string.search);
        }else {
            searchBox.setVisibility(View.INVISIBLE);
        }
        // Local-only mode swaps the static label for a live input; both listeners return false so
        // the widget keeps its default handling.
        if (event.hasTransferInfo("itextLocalOnly")){
            searchTextView.setVisibility(View.GONE);
            bigGlassIcon.setVisibility(View.GONE);
            searchInputBox.setVisibility(View.VISIBLE);
            searchInputBox.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (mCallback != null){
                        mCallback.changedCallback(newText);
                    }
                    return false;
                }
            });
        }else {
            searchTextView.setVisibility(View.VISIBLE);
            bigGlassIcon.setVisibility(View.VISIBLE);
            searchInputBox.setVisibility(View.GONE);
            // The box tap is wired only in this branch, so it does nothing in local-only mode.
            searchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.clickCallback(false);
                }
            });
        }
    }

    /**
     * An empty pick clears tagKey and resets the label to the select text; either way the command
     * is rebuilt and reported.
     */
    private void loadTagList() {
        TagPopupWindow.show(mActivity, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
            @Override
            public void callback(String text) {
                if (!TextUtils.isEmpty(text)) {
                    tagTextView.setText(text);
                    tagKey = text;
                }else {
                    tagKey = null;
                    tagTextView.setText(R.string.select);
                }
                returnCallback() ;
            }
        });
    }

    /**
     * An empty pick means all cities: cityKey is cleared and the label is reset before the command
     * is reported.
     */
    private void showCityPopup() {
        CityPopupWindow.show(mActivity, new CityPopupWindow.Callback() {
            @Override
            public void callback(final String text) {
                if (TextUtils.isEmpty(text)) {
                    cityTextView.setText(R.string.all_city);
                    cityKey = null;
                }else {
                    cityTextView.setText(text);
                    cityKey = text;
                }
                returnCallback() ;
            }
        });
    }

    // Builds a ":K_1...,K_2..." command from the picked keys, or falls back to the event's iCMD
    private void returnCallback(){
        // Example: tag "jazz" and city "Lyon" give ":K_1jazz,K_2Lyon"; only the city gives
        // ":K_1Lyon", because the index starts at 1 and rises only after a tag.
        if (!TextUtils.isEmpty(tagKey) || !TextUtils.isEmpty(cityKey)) {
            String cmd = "";
            int keyIndex = 1;
            if (!TextUtils.isEmpty(tagKey)) {
                cmd += "K_" + keyIndex + tagKey;
                keyIndex++;
            }
            if (!TextUtils.isEmpty(cityKey)) {
                if (!TextUtils.isEmpty(cmd))
                    cmd += ",";
                cmd += "K_" + keyIndex + cityKey;
            }
            mCallback.textCallback(":" + cmd);
        } else {
            mCallback.textCallback(mEvent.getTransferInfo("iCMD"));
        }
    }
}
