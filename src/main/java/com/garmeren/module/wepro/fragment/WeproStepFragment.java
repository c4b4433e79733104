/*
 * Collects a new user's interest tags and, on the finish action, posts a fixed set of profile
 * items plus an interest item to the chat API before opening the main screen. Tags typed into the
 * text field become chips in a flow layout and entries in a list, each with a "#" prefix.
 * Finishing fetches the profile event and fires six item posts at once. Each reply updates shared
 * counters and failure lists, and the reply that completes a round either opens a retry dialog for
 * the failed items or posts the interests and moves on. Optional values such as the industry, work
 * positions and a public profile URL come from a JSON string passed in the fragment's arguments.
 */
package com.garmeren.module.wepro.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.events.LinkedInDataBean;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.FlowLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeproStepFragment extends Fragment {

    private EditText edtInterestMessage;
    private List<String> data;
    private String extra;
    private String industry, positions, publicProfileUrl, message;
    private Event mEvent;
    /**
     * Stays true until any post in the current round gets a reply whose ret is not 1; each round
     * resets it to true before posting.
     */
    private boolean mState = true;
    /**
     * Counts replies in the first round of six posts, failed or not; only the sixth reply of that
     * round decides what comes next.
     */
    private int mNum = 0;
    /**
     * One name/value list per profile item, rebuilt each time finish succeeds in fetching the
     * profile.
     */
    private List<NameValue> params0, params1, params2, params3, params4,params5;
    /**
     * state gathers the items that failed in the first round; errorstate gathers those that failed
     * in the latest retry round.
     */
    private List<List<NameValue>> state, errorstate;
    /**
     * Number of replies already handled in the current retry round, before the one that completes
     * it.
     */
    private int errorPosition;

    /**
     * With no "extra" argument, getString returns null, so initData sets nothing and the industry
     * and work-history items fall back to their default messages.
     */
    public static WeproStepFragment newInstance() {
        WeproStepFragment fragment = new WeproStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The extra value is a JSON string read by initData for the industry, positions and
     * publicProfileUrl keys.
     */
    public static WeproStepFragment newInstance(String extra) {
        WeproStepFragment fragment = new WeproStepFragment();
        Bundle args = new Bundle();
        args.putString("extra", extra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Registered in onCreate, so it happens once per fragment instance and not each time the
        // view is rebuilt.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.user_interests_fill, container, false);
        // Needed for onCreateOptionsMenu to be called and the finish action to show.
        setHasOptionsMenu(true);
        final FlowLayout flowLayout = (FlowLayout) contentView.findViewById(R.id.flow_layout);
        edtInterestMessage = (EditText) contentView.findViewById(R.id.edt_interest_message);
        final TextView tvAddContent = (TextView) contentView.findViewById(R.id.tv_add_content);

        // Has to be read before initData, which parses it into the fields used later when the
        // items are built.
        extra = getArguments().getString("extra");
        initData();

        // Holds each added tag as "#" plus its trimmed text, in the order they were added;
        // enterHome joins these into one message.
        data = new ArrayList<>();
        edtInterestMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the add button only while the trimmed text has at least one character, so
                // whitespace alone hides it.
                String s1 = edtInterestMessage.getText().toString().trim();
                if (s1.length() > 0) {
                    tvAddContent.setVisibility(View.VISIBLE);
                } else {
                    tvAddContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvAddContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each added tag becomes its own chip view with a 10 pixel right and top margin
                // inside the flow layout.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.flowlayout_item, null);
                final TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                String text = edtInterestMessage.getText().toString().trim();
                tvItemTitle.setText(text);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        flowLayout.removeView(v);
                        // Long-clicking a chip removes it and one matching "#" tag from the list;
                        // when the same tag was added twice, remove drops only the first match and
                        // the other stays.
                        if (data.contains("#" + tvItemTitle.getText().toString())) {
                            data.remove("#" + tvItemTitle.getText().toString());
                        }
                        return true;
                    }
                });
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = 10;
                params.topMargin = 10;
                view.setLayoutParams(params);
                flowLayout.addView(view);
                // The chip is added even for empty text, but only non-empty text is stored as a
                // tag.
                if (!TextUtils.isEmpty(text)) {
                    data.add("#" + text);
                }
                // Clearing the field hides the add button through the watcher as well, and the
                // explicit hide below does the same.
                edtInterestMessage.getText().clear();
                tvAddContent.setVisibility(View.GONE);
            }
        });
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_finish, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_finish) {
            // Two profile fetches are nested; only the inner event is kept in mEvent, and its id
            // is what every later post uses, so mEvent must be set before postChatItemApi runs.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1) {
                        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                if (ret == 1) {
                                    mEvent = event;
                                    // Each of the six items uses type 82 and its own photoid, 3
                                    // through 8, with an extrainfo style tag.
                                    params0 = NameValue.list();
                                    params0.add(new NameValue("title", "What I'm Looking For"));
                                    params0.add(new NameValue("message", "Let others know why you're here"));
                                    params0.add(new NameValue("extrainfo", "#style=1"));
                                    params0.add(new NameValue("photoid", 3));
                                    params0.add(new NameValue("type", 82));

                                    params1 = NameValue.list();
                                    params1.add(new NameValue("title", "Favorite Ways To Meet"));
                                    params1.add(new NameValue("message", "Tell your matches what are the most practical times or ways to get together for a first meeting..."));
                                    params1.add(new NameValue("extrainfo", "#style=2"));
                                    params1.add(new NameValue("photoid", 4));
                                    params1.add(new NameValue("type", 82));

                                    params2 = NameValue.list();
                                    params2.add(new NameValue("title", "My Industry"));
                                    // Without an industry from the arguments, the default text
                                    // "Computer Software" is posted.
                                    if (TextUtils.isEmpty(industry)) {
                                        params2.add(new NameValue("message", "Computer Software"));
                                    } else {
                                        params2.add(new NameValue("message", industry));
                                    }
                                    params2.add(new NameValue("extrainfo", "#style=1"));
                                    params2.add(new NameValue("photoid", 5));
                                    params2.add(new NameValue("type", 82));

                                    params3 = NameValue.list();
                                    params3.add(new NameValue("title", "Occupation History"));
                                    if (TextUtils.isEmpty(positions)) {
                                        params3.add(new NameValue("message", "Add your work history"));
                                    } else {
                                        // positions is parsed as JSON, and only its first value is
                                        // used; a title "Engineer" at company "Example" gives the
                                        // message "Engineer at Example".
                                        Gson gson = new Gson();
                                        LinkedInDataBean linkedInDataBean = gson.fromJson(positions, LinkedInDataBean.class);
                                        String company = linkedInDataBean.getValues().get(0).getCompany().getName();
                                        String title = linkedInDataBean.getValues().get(0).getTitle();
                                        params3.add(new NameValue("message", title + " at " + company));
                                    }
                                    params3.add(new NameValue("extrainfo", "#style=1"));
                                    params3.add(new NameValue("photoid", 6));
                                    params3.add(new NameValue("type", 82));

                                    params4 = NameValue.list();
                                    params4.add(new NameValue("title", "Education"));
                                    params4.add(new NameValue("message", "Add your education"));
                                    params4.add(new NameValue("extrainfo", "#style=1"));
                                    params4.add(new NameValue("photoid", 7));
                                    params4.add(new NameValue("type", 82));

                                    params5 = NameValue.list();
                                    params5.add(new NameValue("title", "Links"));
                                    params5.add(new NameValue("message", "enter your Links"));
                                    params5.add(new NameValue("extrainfo", "#style=3"));
                                    params5.add(new NameValue("photoid", 8));
                                    params5.add(new NameValue("type", 82));

                                    // The shared counters and failure list are reset before
                                    // posting, because every reply of this round updates them.
                                    state = new ArrayList<>();
                                    mNum = 0;
                                    mState = true;

                                    // All six posts start without waiting for each other, so
                                    // replies may arrive in any order and the round ends by
                                    // counting replies rather than by index.
                                    postChatItemApi(params0, 0, true, 0);
                                    postChatItemApi(params1, 1, true, 0);
                                    postChatItemApi(params2, 2, true, 0);
                                    postChatItemApi(params3, 3, true, 0);
                                    postChatItemApi(params4, 4, true, 0);
                                    postChatItemApi(params5, 5, true, 0);
                                }
                            }
                        });
                    }
                }
            });
        }
        // The result of the superclass is returned for every item, finish included.
        return super.onOptionsItemSelected(item);
    }


    /**
     * JSONObject.get throws when a key is missing, so parsing stops at the first missing key and
     * the fields after it stay null; the exception is only printed.
     */
    private void initData() {
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                industry = jsonObject.get("industry").toString();
                positions = jsonObject.get("positions").toString();
                publicProfileUrl = jsonObject.get("publicProfileUrl").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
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


    // Posts one profile item; failed items are collected so they can be retried from a dialog.
    private void postChatItemApi(final List<NameValue> params, final int index, final boolean isDefault, final int errorTotal) {
        // The item is posted under the profile event's id; the callback then updates the round's
        // shared state and may decide the round's outcome.
        ChatProxy.getInstance().chatApi(mEvent.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Incremented for every reply, so mNum reaches 6 once all six first-round posts
                // have answered.
                mNum = mNum + 1;
                if (ret != 1) {
                    mState = false;
                    // isDefault tells whether this post belongs to the first round or a retry,
                    // which chooses the list that gathers the failure.
                    if (isDefault) {
                        state.add(params);
                    } else {
                        errorstate.add(params);
                    }
                } else {
                    // After the item at index 5, the Links item, is posted, a non-empty
                    // publicProfileUrl is sent as a link comment on the new chat; the reply to
                    // that comment is ignored.
                    if (index == 5 && !TextUtils.isEmpty(publicProfileUrl)) {
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("photoid", 12));
                        params.add(new NameValue("message", publicProfileUrl));
                        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_COMMENT_LINK_ENTER, params, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {

                            }
                        });
                    }
                }
                // Once the fragment is detached, the counters and failure lists are still updated,
                // but no dialog or screen change happens.
                if (getActivity() == null) {
                    return;
                }
                // The sixth first-round reply decides: with three items failed, mState is false
                // and the dialog offers those three for retry, and with none failed it goes on to
                // enterHome.
                if (mNum == 6 && isDefault) {
                    if (!mState) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tryAgainDialog(state);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enterHome();
                            }
                        });
                    }
                } else {
                    if (!isDefault) {
                        // In a retry round, errorTotal is the size of the list being retried, and
                        // errorPosition counts the earlier replies in that round; only the reply
                        // that brings the count to errorTotal opens the dialog again or moves on.
                        if (errorstate.size() > 0 && !mState && errorPosition + 1 == errorTotal) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tryAgainDialog(errorstate);
                                }
                            });
                            return;
                        } else if (mState && errorPosition + 1 == errorTotal) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    enterHome();
                                }
                            });
                        } else {
                            // Example: retrying two items gives errorTotal 2; the first reply
                            // raises errorPosition from 0 to 1, and the second sees 1 + 1 == 2 and
                            // decides.
                            errorPosition += 1;
                        }
                    }
                }
            }
        });
    }

    /**
     * Tags are joined without separators, so the tags "#golf" and "#jazz" give "#golf#jazz"; with
     * no tags, message keeps its earlier value, which is null at first.
     */
    private void enterHome() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Interest"));
        for (int position = 0; position < data.size(); position++) {
            message = TextUtils.isEmpty(message) ? data.get(position) : message + data.get(position);
        }
        params.add(new NameValue("message", message));
        params.add(new NameValue("extrainfo", "#style=4"));
        params.add(new NameValue("photoid", 1));
        params.add(new NameValue("type", 82));
        // When ret is 1, MainActivity is started and the host activity finished; otherwise only a
        // toast appears, and the finish action can be used again.
        ChatProxy.getInstance().chatApi(mEvent.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (getActivity() == null) {
                    return;
                }
                if (ret == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "error,please try again...", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Touching outside does not close the dialog, so OK is its only button; pressing it starts a
     * retry round for every item in the given list.
     */
    private void tryAgainDialog(final List<List<NameValue>> itemState) {
        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips)
                .setMessage("Something commit failed , Please try again...")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new errorstate is created before posting so this round's failures are
                        // kept apart from itemState, which may be the previous errorstate.
                        errorstate = new ArrayList<>();
                        mState = true;
                        errorPosition = 0;
                        for (int position = 0; position < itemState.size(); position++) {
                            // Each item is posted with its position in the retry list as its index
                            // and the list's size as errorTotal, which the callbacks compare
                            // against errorPosition.
                            postChatItemApi(itemState.get(position), position, false, itemState.size());
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }
}
