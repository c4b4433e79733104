/*
 * Lets the user pick a story event and friends, then posts the choice on the event bus. loadData
 * fetches the event for targetEventId, then runs a command whose callback supplies likes, and
 * fills optionList with the event, a header row and the friends sorted by spelling. OptionAdapter
 * shows these rows. Checking a row calls insertSelected or removeSelected, which keep selectedMap
 * and the strip of name tags in selectedListView in step and show or hide the bottom bar. The send
 * button reads the chosen objects back from the tag views and posts a StorySendChooseEvent.
 */
package com.garmeren.android.fragments.story;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.BackBtnActionEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.font.ProximaNovaSemiBoldTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorySendFragment extends Fragment {
    private View backBtn;
    private View titleBtn;
    private View sendBtn;
    private View bottonBar;
    private RecyclerView optionListView;
    private LinearLayout selectedListView;
    private OptionAdapter optionAdapter;
    /**
     * Rows in display order: the event, one TagObject header, then the Like entries; OptionAdapter
     * reads them by position.
     */
    private List<Entry> optionList = new ArrayList<>();
    /**
     * Chosen entries keyed by id; bindData reads it to restore a row's check state after
     * recycling, and checkHolder uses it so an entry is not inserted twice.
     */
    private Map<Long, Entry> selectedMap = new HashMap<>();
    private Long targetEventId;

    /**
     * The event id goes into the arguments Bundle as well as a field, so it survives if the
     * system recreates the fragment.
     */
    public static StorySendFragment newInstance(Long eventId) {
        StorySendFragment fragment = new StorySendFragment();
        fragment.targetEventId = eventId;
        Bundle args = new Bundle();
        args.putSerializable("targetEventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_story_send, container, false);

        backBtn = contentView.findViewById(R.id.back_btn);
        titleBtn = contentView.findViewById(R.id.title_btn);
        // Back and title buttons share this listener, so both post the same BackBtnActionEvent.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new BackBtnActionEvent());
            }
        };

        bottonBar = contentView.findViewById(R.id.bottom_bar);

        backBtn.setOnClickListener(backListener);
        titleBtn.setOnClickListener(backListener);

        sendBtn = contentView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorySendChooseEvent ev = new StorySendChooseEvent();
                // Children are name tags and ", " separators; separators carry no select_object
                // tag, so the null check skips them. A tagged Event becomes storyEvent and any
                // other tagged object is cast to Like, which holds because only Event and Like
                // rows use EntryHolder.
                for (int i = 0; i < selectedListView.getChildCount(); i++) {
                    View view = selectedListView.getChildAt(i);
                    Object obj = view.getTag(R.id.select_object);
                    if (obj != null) {
                        if (obj instanceof Event)
                            ev.storyEvent = (Event) obj;
                        else
                            ev.friends.add((Like) obj);
                    }
                }
                // Nothing is posted when the strip holds no tagged views.
                if (ev.storyEvent != null || ev.friends.size() > 0)
                    EventBus.getBus().post(ev);
            }
        });

        selectedListView = (LinearLayout) contentView.findViewById(R.id.selected_list_view);

        optionListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        optionListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        optionAdapter = new OptionAdapter();
        optionListView.setAdapter(optionAdapter);

        // When the system recreates the fragment the field starts null, so the id is read back
        // from the arguments before loadData uses it.
        if (getArguments() != null)
            targetEventId = (Long) getArguments().getSerializable("targetEventId");
        // onCreateView can run again on the same instance when its view is rebuilt; clearing first
        // keeps the rows from being appended a second time.
        optionList.clear();
        loadData();

        return contentView;
    }

    private void loadData() {
        // Two requests run in a chain: the event comes first, and only when ret is 1 and an event
        // came back is the command sent whose callback supplies likes.
        EventProxy.getInstance().getEvent(targetEventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    if (event != null) {
                        EventProxy.getInstance().command(Event.EVENT_CONTACT, ":", null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && getActivity() != null) {
                                    optionList.add(event);
                                    // getResources() needs the fragment to be attached, so the
                                    // response is ignored when the fragment is detached.
                                    optionList.add(new TagObject(getResources().getString(R.string.send_story_to_friend)));
                                    // Each Like gets t_Spell before sorting because the comparator
                                    // reads that field; case is ignored, so spells "beta" and
                                    // "Carl" sort as beta, then Carl.
                                    for (Like like : likes) {
                                        like.t_Spell = SpellUtil.getSpells(like.Title);
                                    }
                                    Collections.sort(likes, new Comparator<Like>() {
                                        @Override
                                        public int compare(Like lhs, Like rhs) {
                                            return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
                                        }
                                    });
                                    optionList.addAll(likes);

                                    // The activity is checked again before use; runOnUiThread
                                    // makes the adapter notification happen on the UI thread,
                                    // running it at once if the callback is already there.
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        optionAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                        );
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Records the entry in selectedMap and appends its name tag; if tags already exist, a disabled
     * ", " separator goes in first, since generateTagView appends every view it makes. Selecting A
     * then B gives the children A, ", ", B. The disabled state is how removeSelected tells
     * separators from tags.
     */
    public void insertSelected(Entry entry) {

        selectedMap.put(entry.getId(), entry);
        if (selectedListView.getChildCount() > 0) {
            TextView seperatorView = generateTagView();
            seperatorView.setText(", ");
            seperatorView.setEnabled(false);
        }
        TextView tagView = generateTagView();
        tagView.setText(entry.getTitle());
        // select_id lets removeSelected find this tag by entry id; select_object lets the send
        // button recover the entry itself.
        tagView.setTag(R.id.select_id, entry.getId());
        tagView.setTag(R.id.select_object, entry);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Shown as soon as one tag exists; removeSelected hides it again when the strip empties.
        bottonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a centred white 14 sp text view and adds it to the end of selectedListView before
     * returning it, so callers only set text and tags; getContext needs the fragment attached.
     */
    public TextView generateTagView() {
        TextView tagView = new ProximaNovaSemiBoldTextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tagView.setGravity(Gravity.CENTER);
        tagView.setTextColor(Color.WHITE);
        tagView.setTextSize(14);
        selectedListView.addView(tagView, layoutParams);
        return tagView;
    }

    /**
     * Drops the entry from selectedMap, removes the first child whose select_id equals its id,
     * then trims a separator left at either end. With A, ", ", B, removing A leaves ", ", B and
     * the leading separator goes; removing B drops the trailing one instead.
     */
    public void removeSelected(Entry entry) {
        selectedMap.remove(entry.getId());
        for (int i = 0; i < selectedListView.getChildCount(); i++) {
            View view = selectedListView.getChildAt(i);
            Object idObject = view.getTag(R.id.select_id);
            if (idObject != null) {
                Long id = (Long) idObject;
                // Compared as primitive longs; == on two boxed Long objects would compare
                // references.
                if (id.longValue() == entry.getId().longValue()) {
                    selectedListView.removeView(view);
                    break;
                }
            }
        }

        if (selectedListView.getChildCount() > 0) {
            View firstView = selectedListView.getChildAt(0);
            if (!firstView.isEnabled()) {
                selectedListView.removeView(firstView);
            }
        }
        if (selectedListView.getChildCount() > 0) {
            View lastView = selectedListView.getChildAt(selectedListView.getChildCount() - 1);
            if (!lastView.isEnabled()) {
                selectedListView.removeView(lastView);
            }
        }
        if (selectedListView.getChildCount() == 0) {
            bottonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the row type from the entry's class: Event and Like rows share the checkbox layout in
     * EntryHolder, and anything else, here the TagObject header, gets the plain text layout in
     * TagHolder.
     */
    private class OptionAdapter extends RecyclerView.Adapter<BaseViewHolder>{
        private final int OPTION_EVENT = 0;
        private final int OPTION_TAG = 1;
        private final int OPTION_FRIEND = 2;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            switch(viewType) {
                case OPTION_EVENT:
                case OPTION_FRIEND:
                    holder = new EntryHolder(LayoutInflater.from(getContext()).inflate(R.layout.icon_text_selected, optionListView, false));
                    break;
                default:
                    holder = new TagHolder(LayoutInflater.from(getContext()).inflate(R.layout.text_item_3, optionListView, false));
                    break;

            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(optionList.get(position));
        }

        @Override
        public int getItemCount() {
            return optionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = optionList.get(position);
            if (entry instanceof Event)
                return OPTION_EVENT;
            else if (entry instanceof Like)
                return OPTION_FRIEND;
            else
                return OPTION_TAG;
        }
    }

    private class EntryHolder extends BaseViewHolder {
        private Entry entry;
        private View seperator;
        private ImageView iconView;
        private TextView textView;
        private CheckBox checkBox;

        public EntryHolder(View itemView) {
            super(itemView);
            seperator = itemView.findViewById(R.id.seperator);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            // This fires for changes made in code too. bindData's setChecked can therefore reach
            // checkHolder when a row is recycled; already selected entries are not inserted again.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkHolder();
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the box, which reaches checkHolder
                    // through the listener.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }

        /**
         * Mirrors the box into the selection: a checked box inserts the entry unless its id is
         * already in selectedMap, and an unchecked one calls removeSelected, which finds no tag to
         * remove when the entry was never selected.
         */
        public void checkHolder() {
            if (checkBox.isChecked()) {
                if (!selectedMap.containsKey(entry.getId()))
                    insertSelected(entry);

            } else {
                removeSelected(entry);
            }
        }

        @Override
        public void bindData(Entry data) {
            // entry must be set before setChecked below, because that call can fire the listener
            // and checkHolder acts on this field; in the other order an unchecked bind would
            // remove the entry the row showed before.
            this.entry = data;
            if (entry instanceof Event) {
                seperator.setVisibility(View.GONE);
                iconView.setImageResource(R.mipmap.streams);
            } else {
                Like room = (Like) entry;
                // The face id is abs(OriginalID) when AccountID is negative, else AccountID;
                // AccountID -1 with OriginalID -42 gives 42. The same id picks the background
                // colour, the first letter of Title labels the face, or "T" when Title is empty,
                // and the icon's layout width sets the size.
                FaceLoader.load(ApplicationContext.getApplication(), room.AccountID < 0 ? Math.abs(room.OriginalID) :room.AccountID, TextUtils.isEmpty(room.Title) ? "T" : room.Title.substring(0, 1),
                        Util.getBackgroundColor(room.AccountID < 0 ? Math.abs(room.OriginalID) :room.AccountID), iconView.getLayoutParams().width, iconView);
                seperator.setVisibility(View.VISIBLE);
            }

            checkBox.setChecked(selectedMap.containsKey(entry.getId()));
            textView.setText(data.getTitle());

        }

        public void setTileWidth(int width) {

        }
    }

    private class TagHolder extends BaseViewHolder<Entry> {
        private TextView textView;
        private Entry entry;

        public TagHolder(View itemView) {
            super(itemView);
            // The inflated layout's root is itself the TextView.
            textView = (TextView) itemView;
        }

        @Override
        public void setTileWidth(int ww) {

        }

        @Override
        public void bindData(Entry data) {
            this.entry = data;
            textView.setText(data.getTitle());
        }
    }

    /**
     * Header row: an ExtraObject that only supplies a title, so getItemViewType falls through to
     * OPTION_TAG for it.
     */
    private class TagObject extends ExtraObject {
        String title;
        private TagObject(String str) {
            title = str;
        }
        @Override
        public String getTitle() {
            return title;
        }
    }

}
