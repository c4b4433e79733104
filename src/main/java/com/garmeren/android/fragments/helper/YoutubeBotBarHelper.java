/*
 * Fills a room's bottom bar with tappable tag buttons for a YouTube bot and turns their current
 * choices into a query string. initView shows the bar and adds buttons for event type, order and
 * video duration from the room's extra info. It then asks EventProxy for topic entries and, on
 * success, adds a topic button on the UI thread. Each button keeps its name, chosen value, shown
 * texts and values in view tags. The shared click listener opens a dialog from those tags and
 * updates the choice, and getTags reads the chosen values back.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class YoutubeBotBarHelper extends RoomBotBarHelper {
	/**
	 * Buttons in the order they were added; getTags walks this list, so the topic button, added
	 * after the asynchronous load, comes last.
	 */
	private List<TextView> buttons = new ArrayList<TextView>();
	
	public YoutubeBotBarHelper(FragmentActivity activity, View view, Like room) {
		mActivity = activity;
		mContentView = view;
		mRoom = room;
	}
	
	@Override
	protected void initView(){
		mContentView.setVisibility(View.VISIBLE);
		mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
		
    	// The extra-info text is shown as is, while its lowercased copy supplies the values. For
    	// example, "Any,Live" shows those words and yields "any" and "live", and choosing Any
    	// leaves the parameter out of getTags.
    	String eventType = mRoom.getExtraInfo("Bot_yt_event_type");
    	addButton("eventType", eventType, eventType.toLowerCase());
    	String order = mRoom.getExtraInfo("Bot_yt_order");
    	addButton("order", order, order.toLowerCase());
		String videoDuration = mRoom.getExtraInfo("Bot_yt_video_duration");
		addButton("videoDuration", videoDuration, videoDuration.toLowerCase());
		loadTopicItem();
	}
	
	private void loadTopicItem() {
    	EventProxy.getInstance().command(AppConfiguration.get().youtubeBotTagId, ":",null, null, new CommandCallback() {
			@Override
			public void callback() {
				// Only a result of 1 with an activity present builds the topic button, and
				// runOnUiThread moves the view changes onto the UI thread.
				if ((ret == 1)&&(mActivity != null)) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<String> options = new ArrayList<String>();
							List<String> texts = new ArrayList<String>();
							for (Entry entry : getAll()) {
								options.add(entry.getContent());
								texts.add(entry.getTitle());
							}
							// Entry titles become the shown texts and entry contents become the
							// values, joined with commas. The lists are also kept as arrays so a
							// comma inside a title or content keeps the pairing.
							addButton("topicId", Util.joinString(texts, ","), Util.joinString(options, ","));
							if (!texts.isEmpty()) {
								// addButton has just appended the topic button, so it is last in
								// the list. Its tags are replaced with arrays and the first entry
								// is selected. With no entries the button shows an empty text and
								// offers one empty option.
								TextView topicButton = buttons.get(buttons.size() - 1);
								topicButton.setText(texts.get(0));
								topicButton.setTag(R.id.tag_value, options.get(0));
								topicButton.setTag(R.id.tag_list, texts.toArray(new String[texts.size()]));
								topicButton.setTag(R.id.tag_array, options.toArray(new String[options.size()]));
							}
						}	
					});
				}
			}
    	});
	}
	
    /**
     * Each button starts on its first text and value, and the full comma-joined strings are stored
     * to be split again on click. Texts and values pair by position, so both strings need the same
     * number of items.
     */
    private void addButton(String name, String optionText, String optionValue){
    	final String[] texts = optionText.split(",");
    	final String[] options = optionValue.split(",");

    	// 16dp gives the horizontal padding and right margin, 8dp the vertical padding.
    	final int padding1 = Util.dip2px(mActivity, 16);
    	final int padding2 = Util.dip2px(mActivity, 8);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = padding1;
		FontTextView tagView = new FontTextView(mActivity);
		tagView.setText(texts[0]);
		tagView.setTag(R.id.tag_name, name);
		tagView.setTag(R.id.tag_value, options[0]);
		tagView.setTag(R.id.tag_list, optionText);
		tagView.setTag(R.id.tag_array, optionValue);
		tagView.setTextSize(16);
		tagView.setFontTypeFace("MuseoSans-700.otf");
		tagView.setPadding(padding1, padding2, padding1, padding2);
		tagView.setTextColor(mActivity.getResources().getColor(R.color.fore));
		tagView.setBackgroundResource(R.drawable.rounder_fore_border);
		mContainerLayout.addView(tagView, layoutParams);
		
		tagView.setOnClickListener(onClickListener);
		buttons.add(tagView);
	}
    
    /**
     * One listener serves every button and reads everything from the clicked view's tags. Each
     * dialog option's id is its position, which picks the matching text and value.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(final View view) {
			final String[] options = tagToArray(view.getTag(R.id.tag_array));
			final String[] texts = tagToArray(view.getTag(R.id.tag_list));
			List<NameValue> params = NameValue.list();
			for(int i=0;i< texts.length;i++){
				params.add(new NameValue(texts[i], new Integer(i)));
			}
			OptionListDialog.show(mActivity, params, new OptionListDialog.OnOptionActionListener(){
				@Override
				public void onOptionSelected(int id) {
					TextView button = (TextView)view;
					button.setText(texts[id]);
					button.setTag(R.id.tag_value, options[id]);
				}});
		}
    };
    
	/**
	 * Array tags, which only the topic button gets, are used unchanged; string tags are split on
	 * commas.
	 */
	private static String[] tagToArray(Object tag) {
		return tag instanceof String[] ? (String[]) tag : tag.toString().split(",");
	}

	/**
	 * Appends "&name=value" for each button in list order, skipping those whose value is "any".
	 * Example: values live, any, short and abc give
	 * "&eventType=live&videoDuration=short&topicId=abc". With no buttons, or all set to any, it
	 * returns an empty string.
	 */
	@Override
	public String getTags() {
		String tags = "";
		for(TextView button:buttons){
			if("Any".toLowerCase().equals(button.getTag(R.id.tag_value).toString())){
				continue;
			}else{
				String tag = "&" + button.getTag(R.id.tag_name) + "=" + button.getTag(R.id.tag_value).toString();
				tags += tag;
			}
		}
		return tags;
	}

}
