/*
 * Lets the user enter one link comment for the chat named by the fid and cid arguments, tied to a
 * photoId slot. On creation it reads the arguments and loads the chat's comments. If one of them
 * has the same photoId, it shows that comment's text and remembers its id. Pressing a menu action
 * saves the entry by replacing that comment, so the old one is deleted before the new one is sent.
 * A successful send posts a WeprofileNeedRefreshEvent and closes the host activity.
 */
package com.garmeren.module.wepro.fragment;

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

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutLinkFragment extends Fragment {
    private EditText enterLink;
    private int photoId;
    private long fid;
    private long cid;
    /**
     * Set together with commentId when the loaded list holds a comment for this photoId. It
     * decides whether a save deletes before sending.
     */
    private boolean hasCommentItem = false;
    private Long commentId;

    public ItemAboutLinkFragment() {
    }

    public static Fragment newInstance(long fId, long cid, int photoid) {
        ItemAboutLinkFragment fragment = new ItemAboutLinkFragment();
        Bundle args = new Bundle();
        args.putLong("fid", fId);
        args.putLong("cid", cid);
        args.putInt("photoId", photoid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_link_fragment, null);
        // Without this, onCreateOptionsMenu is not called and the done action never appears.
        this.setHasOptionsMenu(true);
        enterLink = view.findViewById(R.id.enter_link);
        init();
        return view;
    }

    private void init() {

        initData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item reaches this handler, so any item, not only the done action, starts the
        // save.
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        if (hasCommentItem) {
            CommentProxy.getInstance().deleteComment(cid, commentId, new BaseCallback() {
                @Override
                public void callback() {
                    // The new comment is sent only when the delete reports ret 1. On any other
                    // result nothing is sent and the old comment stays.
                    if (ret == 1) {
                        sendComment();
                    }
                }
            });
        } else {
            sendComment();
        }

    }

    private void sendComment() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("photoid", photoId));
        // Empty or blank input falls back to a fixed placeholder for photoId 10, 11 or 12. For any
        // other photoId the request then carries only photoid and no message.
        if (TextUtils.isEmpty(this.enterLink.getText().toString().trim())) {
            if (photoId == 10) {
                params.add(new NameValue("message", "Add your linked in"));
            } else if (photoId == 11) {
                params.add(new NameValue("message", "Add your website"));
            } else if (photoId == 12) {
                params.add(new NameValue("message", "Add your publication"));
            }
        } else {
            params.add(new NameValue("message", this.enterLink.getText().toString().trim()));
        }

        CommentProxy.getInstance().sendComment(fid, cid, Comment.TYPE_CHAT, Comment.COMMENTTYPE_COMMENT_LINK_ENTER, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1) {
                    // The reply can arrive after the fragment has left its activity; getActivity()
                    // then returns null and the result is dropped.
                    final android.app.Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // The refresh event and finish() are run on the UI thread, whatever thread
                    // delivered the reply.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        // The arguments come from newInstance, and any missing key reads as 0.
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid", 0);
        cid = bundle.getLong("cid", 0);
        photoId = bundle.getInt("photoId", 0);
        CommentProxy.getInstance().getList(fid, cid, Comment.TYPE_CHAT, null,
                true, null, null,
                new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        final android.app.Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first comment with a matching PhotoID is used. With no
                                // match the field stays empty and hasCommentItem stays false, so a
                                // save sends without deleting.
                                if (comments.size() > 0) {
                                    for (int i = 0; i < comments.size(); i++) {
                                        if (comments.get(i).PhotoID == photoId) {
                                            hasCommentItem = true;
                                            commentId = comments.get(i).getId();
                                            enterLink.setText(comments.get(i).getContent());
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }

                });

    }
}
