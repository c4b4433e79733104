/*
 * Manages a list of interests that the server stores as one "#"-separated string and that the
 * screen shows as chips in a FlowLayout. When the view is created, initData reads fid and cid,
 * loads the message with getChat, splits it on "#" and adds one chip for each non-empty piece. The
 * add button appears only while the EditText holds non-blank text. It appends "#" and the typed
 * text to mMessage and saves the result with chatApi. Long-pressing a chip drops its piece with
 * removeInterest and saves through changeItemInfo. After each successful save, the chips are
 * rebuilt from the message the server returns, so mMessage follows the server's copy.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级页面  "兴趣"
 */
public class ItemAboutInterestFragment extends Fragment {
    private TextView tvAddContent;
    private FlowLayout flowLayout;
    private EditText edtInterestMessage;
    private long fid;
    private long cid;
    /**
     * The current "#"-joined interests; null until a load or save returns a non-empty message,
     * which the add button and changeItemInfo both handle.
     */
    private String mMessage;

    public static Fragment newInstance(long fId, long cId) {
        ItemAboutInterestFragment experienceFragment = new ItemAboutInterestFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid",fId);
        bundle.putLong("cid", cId);
        experienceFragment.setArguments(bundle);
        return experienceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_interests_fill, null);
        edtInterestMessage = (EditText) view.findViewById(R.id.edt_interest_message);
        tvAddContent = (TextView) view.findViewById(R.id.tv_add_content);
        flowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        // Runs after all three views are looked up, because the callbacks and listeners set up in
        // init use them.
        init();
        return view;
    }

    private void init() {
        initData();
        initListener();
    }

    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid",0);
        cid = bundle.getLong("cid", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1){
                    final FragmentActivity activity = getActivity();
                    if(chat!=null){
                        if(!TextUtils.isEmpty(chat.Message) && activity != null){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMessage = chat.Message;
                                    // Splitting "#art#music" gives ["", "art", "music"]; the empty
                                    // leading piece is skipped by the isEmpty check below.
                                    final String[] temp = mMessage.split("#");
                                    flowLayout.removeAllViews();
                                    for(int i = 0;i<temp.length;i++){
                                        if(!TextUtils.isEmpty(temp[i])){
                                            // The index is copied into a final local so the
                                            // long-click handler can find this chip's piece in the
                                            // same temp array.
                                            final int position = i;
                                            View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    // Only the chips built on first load are removed at
                                                    // once; chips built after a save disappear when the
                                                    // save's reply rebuilds the layout.
                                                    flowLayout.removeView(v);
                                                    // The matching piece is dropped and the rest rejoined
                                                    // with "#", which also covers a first entry saved
                                                    // without "#".
                                                    mMessage = removeInterest(mMessage, temp[position]);
                                                    changeItemInfo();
                                                    return true;
                                                }
                                            });
                                            TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                                            // The chip shows the piece with a "#" in front, which
                                            // the stored piece does not carry.
                                            tvItemTitle.setText("#"+temp[i]);
                                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // LayoutParams margins are in pixels, so the gap
                                            // between chips is 10 px whatever the screen density.
                                            params.rightMargin = 10;
                                            params.topMargin = 10;

                                            view.setLayoutParams(params);
                                            flowLayout.addView(view);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void changeItemInfo() {

        List<NameValue> params = NameValue.list();
        // A null mMessage is sent as an empty string, which clears all interests on the server.
        params.add(new NameValue("message",TextUtils.isEmpty(mMessage)? "":mMessage));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(fid,cid, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1){
                    // An empty reply clears the chips, so removing the last interest empties the view.
                    final FragmentActivity activity = getActivity();
                    // If the reply has no chat or the fragment is detached, the chips are left as
                    // they were, even though mMessage was already changed by the long press.
                    if(chat!=null && activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null message is treated as empty, so split gives [""] and no
                                // chips are added.
                                mMessage = chat.Message == null ? "" : chat.Message;
                                final String[] temp = mMessage.split("#");
                                flowLayout.removeAllViews();
                                for(int i = 0;i<temp.length;i++){
                                    if(!TextUtils.isEmpty(temp[i])){
                                        final int position = i;
                                        View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                        view.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // Works on the latest mMessage, not on the string
                                                // temp was split from, so a piece is found even if
                                                // other pieces were removed in between.
                                                mMessage = removeInterest(mMessage, temp[position]);
                                                changeItemInfo();
                                                return true;
                                            }
                                        });
                                        TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                                        tvItemTitle.setText("#"+temp[i]);
                                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.rightMargin = 10;
                                        params.topMargin = 10;

                                        view.setLayoutParams(params);
                                        flowLayout.addView(view);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Drops only the first piece equal to item and rejoins the rest with "#". Example:
     * "#art#music#art" with item "art" splits to ["", "art", "music", "art"] and returns
     * "#music#art". The empty first piece keeps the leading "#". Because split drops trailing
     * empty pieces, trailing "#"s are lost even when nothing matches.
     */
    private static String removeInterest(String message, String item) {
        String[] pieces = message.split("#");
        List<String> kept = new ArrayList<>();
        boolean removed = false;
        for (String piece : pieces) {
            if (!removed && piece.equals(item)) {
                removed = true;
            } else {
                kept.add(piece);
            }
        }
        return TextUtils.join("#", kept);
    }

    private void initListener() {
        tvAddContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                // Appends "#" and the trimmed input to the current message, e.g. "#art" and "
                // music " give "#art#music"; with no message it sends "#music". The click itself
                // does not check that the input is non-blank.
                params.add(new NameValue("message", TextUtils.isEmpty(mMessage)? "#"+edtInterestMessage.getText().toString().trim():mMessage+"#"+edtInterestMessage.getText().toString().trim()));
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(fid, cid, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> list) {
                        if (ret == 1){
                            final FragmentActivity activity = getActivity();
                            // An empty reply changes nothing here, so the old chips and the typed
                            // text stay, unlike in changeItemInfo.
                            if(chat!=null && !TextUtils.isEmpty(chat.Message) && activity != null){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMessage = chat.Message;
                                        final String[] temp = mMessage.split("#");
                                        flowLayout.removeAllViews();
                                        // The input is cleared only after a successful save, so a
                                        // failed save keeps the typed text for another try.
                                        edtInterestMessage.getText().clear();
                                        for(int i = 0;i<temp.length;i++){
                                            if(!TextUtils.isEmpty(temp[i])){
                                                final int position = i;
                                                View view = LayoutInflater.from(activity).inflate(R.layout.flowlayout_item, null);
                                                view.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {
                                                        mMessage = removeInterest(mMessage, temp[position]);
                                                        changeItemInfo();
                                                        return true;
                                                    }
                                                });
                                                TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                                                tvItemTitle.setText("#"+temp[i]);
                                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.rightMargin = 10;
                                                params.topMargin = 10;

                                                view.setLayoutParams(params);
                                                flowLayout.addView(view);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        edtInterestMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input hides the add button; any other text shows it.
                String value = edtInterestMessage.getText().toString().trim();
                if(value.length()>0){
                    tvAddContent.setVisibility(View.VISIBLE);
                }else {
                    tvAddContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
