/*
 * Lists the members of one room. listMember passes the room id and kind as extras. onCreate builds
 * an adapter over the members list and asks LikeProxy for the list once, then replaces the rows on
 * the main thread when the call succeeds. Each MemberHolder keeps the Comment it last bound, so a
 * tap opens that account's profile.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a room of one kind (7 members or staff, 9 customers); a tap opens a member's
 * profile.
 */
public class MemberActivity extends DefaultActivity {
    /**
     * Changed only in the runnable posted to the main thread, where the adapter also reads it, so
     * the item count and the rows always agree.
     */
    private final List<Comment> members = new ArrayList<>();
    private RecyclerView.Adapter<MemberHolder> adapter;

    public static void listMember(Activity activity, Long roomId, int type) {
        Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.members));
        setContentView(R.layout.activity_list);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<MemberHolder>() {
            @Override
            public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MemberHolder(LayoutInflater.from(MemberActivity.this).inflate(R.layout.user_tile, parent, false));
            }

            @Override
            public void onBindViewHolder(MemberHolder holder, int position) {
                holder.bind(members.get(position));
            }

            @Override
            public int getItemCount() {
                return members.size();
            }
        };
        listView.setAdapter(adapter);

        // A missing roomId extra gives 0, and that same id is passed as both of getMembers' first
        // two arguments.
        Long roomId = getIntent().getLongExtra("roomId", 0L);
        // A missing type extra falls back to Comment.TYPE_MEMBER.
        LikeProxy.getInstance().getMembers(roomId, roomId, getIntent().getIntExtra("type", Comment.TYPE_MEMBER), true, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                // ret is the callback's status; on any other status or a null list the screen
                // stays empty and no message is shown.
                if (ret == 1 && list != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // clear then addAll replaces the rows, so a repeated callback does not
                            // duplicate members.
                            members.clear();
                            members.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private class MemberHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private Comment member;

        MemberHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign of AccountID is dropped, so -57 and 57 open the same profile.
                    ActivityHelper.goProfile(v.getContext(), Math.abs(member.AccountID));
                }
            });
        }

        void bind(Comment m) {
            // Holders are reused while scrolling, so the click reads whichever member this holder
            // bound last.
            member = m;
            nameView.setText(m.getAccountName());
            // Shows the initials from first and last name on a colour derived from the positive
            // id, at 40dp converted to pixels for the screen density.
            FaceLoader.load(MemberActivity.this, Math.abs(m.AccountID), Util.getShortName(m.m_FirstName, m.m_LastName),
                    Util.getBackgroundColor(Math.abs(m.AccountID)), Util.dip2px(MemberActivity.this, 40), iconView);
        }
    }
}
