/*
 * Holds the bio step of a sign-up or edit flow. The bio field is prefilled from the "summary" key
 * of a JSON string passed as an argument. When the next action is chosen, it fetches the profile
 * event for ACCOUNT_ID and lists that event's chats. If a chat has PhotoID 2 and type TYPE_WEPRO,
 * its message is replaced; if not, a new bio chat is created. Each path ends on the UI thread,
 * posting LoginSwitchEvent(48) on success or showing an error toast otherwise.
 */
package com.garmeren.module.wepro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeproBioStepFragment extends Fragment {

    private View contentView;
    /**
     * extra is the raw JSON argument; summary holds its "summary" value and stays null when that
     * value is missing or cannot be parsed.
     */
    private String extra, summary;
    private EditText edtBioMessage;
    /**
     * Rebuilt from scratch by both changeBioChat and createBioChat before each request, so values
     * from an earlier attempt are not carried over.
     */
    private List<NameValue> params;

    public static WeproBioStepFragment newInstance(String linkedInfo) {
        WeproBioStepFragment fragment = new WeproBioStepFragment();
        Bundle args = new Bundle();
        args.putString("extra", linkedInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Registers with the app EventBus as soon as the fragment is created, before any view
        // exists.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bio_fill, container, false);
        setHasOptionsMenu(true);
        edtBioMessage = (EditText) contentView.findViewById(R.id.edt_bio_message);
        initData();
        return contentView;
    }

    private void initData() {
        extra = getArguments().getString("extra");
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject json = new JSONObject(extra);
                // JSONObject.get throws JSONException when the key is absent; that is caught
                // below, so the field is simply left empty.
                summary = json.get("summary").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(summary)) {
            edtBioMessage.setText(summary);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the next action starts the save; other items go straight to the superclass.
        if (item.getItemId() == R.id.action_next) {

            // Loads the signed-in account's profile event first, because its id owns the chats
            // that are searched.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1) {
                        CreateBioChat(event);
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    private void CreateBioChat(final Event event) {
        ChatProxy.getInstance().getList(event.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret == 1) {
                   Long cid = null;
                    boolean isBio = false;
                    // The loop does not stop at the first match, so when several chats qualify,
                    // cid ends up as the id of the last one.
                    for (int i=0;i<chats.size();i++) {
                        Chat chat=chats.get(i);
                        if (chat.PhotoID == 2) {
                            if (chat.Type == Chat.TYPE_WEPRO) {
                                cid = chat.getId();
                                isBio = true;
                            }
                        }
                    }
                    // isBio is set only together with cid, so changeBioChat always gets a non-null
                    // id.
                    if (isBio) {
                        changeBioChat(event, cid);
                    } else {
                        createBioChat(event);
                    }
                }
            }
        });

    }

    private void changeBioChat(Event event, Long cid) {
        params = NameValue.list();
        // The text is not trimmed here, so text made only of spaces is sent as it is; only a fully
        // empty field falls back to the placeholder.
        if (TextUtils.isEmpty(edtBioMessage.getText().toString())) {
            params.add(new NameValue("message", "Add a short,friendly bio"));
        } else {
            params.add(new NameValue("message", edtBioMessage.getText().toString()));
        }
        ChatProxy.getInstance().chatApi(event.getId(), cid, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> cmts) {
                // The chat request can finish after the fragment has been detached; returning here
                // keeps runOnUiThread from being called on a null activity.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret is checked inside run(), so the success event and the error toast
                        // are both shown on the UI thread.
                        if (ret == 1) {
                            EventBus.getBus().post(new LoginSwitchEvent(48));
                        } else {
                            Toast.makeText(getActivity(), "Error,Please try again...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void createBioChat(Event event) {
        params = NameValue.list();
        params.add(new NameValue("title", "bio"));
        if (TextUtils.isEmpty(edtBioMessage.getText().toString())) {
            params.add(new NameValue("message", "Add a short,friendly bio"));
        } else {
            params.add(new NameValue("message", edtBioMessage.getText().toString()));
        }
        params.add(new NameValue("extrainfo", "#style=5"));
        // photoid 2 matches the PhotoID that CreateBioChat searches for, so the next save updates
        // this chat instead of making another.
        params.add(new NameValue("photoid", 2));
        params.add(new NameValue("type", 82));
        // A null cid asks chatApi for a new chat under the event instead of an update to an
        // existing one.
        ChatProxy.getInstance().chatApi(event.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> cmts) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            EventBus.getBus().post(new LoginSwitchEvent(48));
                        } else {
                            Toast.makeText(getActivity(), "Error,Please try again...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
