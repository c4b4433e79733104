/*
 * Shows the navigation drawer: a profile header for the signed-in account, a list of teams fetched
 * from the server, and buttons to add or refresh teams. The list gets a made-up "home" row with ID
 * 0 at the top, and currentTeamId marks which row is highlighted. Picking a row posts a
 * DrawerMenuItemSelectedEvent on the Otto bus. Team-created, team-deleted and reset events also
 * arrive over the bus. While the fragment is paused, the created and deleted handlers only store
 * what happened, in newTeam or a -1 currentTeamId, and onResume then reloads the list and posts
 * the selection.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuFragment extends Fragment {

    private View contentView;
    private RecyclerView teamListView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView descriptionView;
    private TextView tvCreateTeam;
    /**
     * ID of the highlighted row. 0 is the home row, and -1 marks a deletion seen while paused,
     * which onResume then handles.
     */
    private Long currentTeamId = 0L;
    private TeamListAdapter teamListAdapter;
    /**
     * Profile loaded in onViewCreated and read later on the UI thread to fill the header.
     */
    private Event host;
    /**
     * Team created while the fragment was paused, kept until onResume selects it. Only the latest
     * one is kept.
     */
    private Event newTeam;
    /**
     * True between onResume and onPause. The bus handlers check it to choose between acting now
     * and deferring.
     */
    private boolean isActive = false;
    /**
     * Set once a team list has loaded; until then the add button does nothing.
     */
    private boolean isLoaded = false;
    private View bottomLayout;

    LinearLayout addTeamBtn;
    LinearLayout refreshTeamBtn;

    public static DrawerMenuFragment newInstance() {
        return new DrawerMenuFragment();
    }

    public DrawerMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, not only while resumed, so events posted
        // while paused still reach the handlers and can be deferred.
        EventBus.getBus().register(this);
        // Restores the last chosen team so its row is highlighted again.
        currentTeamId = CacheMap.getPreTeamId(getContext());
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        bottomLayout = contentView.findViewById(R.id.bottom_button_layout);
        addTeamBtn = (LinearLayout)contentView. findViewById(R.id.add_team_btn);
        tvCreateTeam = (TextView) contentView.findViewById(R.id.tv_create_team);
        addTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If zorroDomain is empty, the button opens team creation; otherwise it starts the
                // email login flow that joins by domain.
                if(isLoaded) {
                    if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain))
                        CreateTeamActivity.createTeam(getActivity());
                    else
                        LoginFak();
                }
            }
        });

        refreshTeamBtn = (LinearLayout)contentView.findViewById(R.id.refresh_team_btn);
        refreshTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forced reload of the team list.
                loadAllTeams(true);
            }
        });

        // One listener is shared by the name, icon and description views, so tapping any of them
        // opens the account's own profile.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(getContext(), AppConfiguration.get().ACCOUNT_ID, false);
            }
        };

        userNameView = (TextView) contentView.findViewById(R.id.username_view);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        userNameView.setOnClickListener(listener);
        headIconView.setOnClickListener(listener);
        descriptionView.setOnClickListener(listener);

        teamListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        teamListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        teamListAdapter = new TeamListAdapter();
        teamListView.setAdapter(teamListAdapter);
        return contentView;
    }

    /**
     * Logs in through LoginProxy, takes the domain part of the returned email, and asks for the
     * list for that domain. A non-empty result reloads the teams.
     */
    private void LoginFak(){
        LoginProxy loginProxy = new LoginProxy();
        loginProxy.login(7, getActivity(), new LoginCallback() {
            @Override
            public void onSuccess(int type, String email, String nickname, String headicon, String extra) {
                // If the email has no '@', nothing happens and no message is shown.
                if(email.contains("@")) {
                    // The substring keeps the '@': "user@host" gives lastIndexOf 4 and so "@host".
                    String domain = email.substring(email.lastIndexOf("@"), email.length());
                    EventProxy.getInstance().getList(domain, 8, true, new EventCallback() {
                        @Override
                        public void callback(List<Event> events) {
                            // Callbacks can arrive after the fragment has detached, and then there
                            // is no activity to post UI work to.
                            if (getActivity() == null) return;
                            if (ret == 1 && events.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            loadAllTeams(true);
                                            Toast.makeText(getContext(), "Success..", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "nothing..", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Sorry, your email is not a verified user of this domain", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * When active, the new team is selected at once. Otherwise it waits in newTeam for onResume.
     */
    @Subscribe
    public void whenTeamCreated(CreateTeamEvent ev) {
        if (isActive) {
            currentTeamId = ev.team.ID;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(ev.team));
        } else {
            newTeam = ev.team;
        }
    }

    /**
     * When active, the selection falls back to the home row, which is posted as a null event.
     * Otherwise -1 flags the reset for onResume.
     */
    @Subscribe
    public void whenTeamRemoved(DeleteTeamEvent ev) {
        if (isActive) {
            currentTeamId = 0L;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(null));
        } else {
            currentTeamId = -1L;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // A pending deletion wins over a pending new team, in either order. Created then deleted
        // while paused leaves -1 and newTeam set, and this branch selects home and drops newTeam.
        if (currentTeamId == -1L) {
            currentTeamId = 0L;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(null));
        } else if (newTeam != null) {
            currentTeamId = newTeam.ID;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(newTeam));

        }
        // Cleared on every resume, so a deferred team is handled at most once.
        newTeam = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The profile reply can arrive off the UI thread, so host is stored first and the views
        // are filled in a posted Runnable.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    host = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userNameView.setText(host.getAccountName());
                            descriptionView.setText(host.Description);
                            // The avatar is loaded at the laid-out width of the icon view.
                            FaceLoader.load(getContext(), host.AccountID, Util.getShortName(host.FirstName, host.LastName), Util.getBackgroundColor(host.ID),
                                    headIconView.getLayoutParams().width, headIconView);
                        }
                    });
                }
            }
        });
        // The first load is not forced; the flag is passed through to getList.
        loadAllTeams(false);
    }

    @Subscribe
    public void resetAndLoad(ResetDrawerMenuEvent ev) {
        // Resets the highlight to home and forces a reload, without posting a selection.
        currentTeamId = 0L;
        loadAllTeams(true);
    }

    /**
     * Requests the home event first. Its callback does not read the returned event or ret; it only
     * continues on the UI thread to set up the bottom bar and request the list. Rows are shown
     * only when the list call returns ret 1 with a non-null list.
     */
    private void loadAllTeams(final boolean force) {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback(){
            @Override
            public void callback(Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int discoverflag;

                            // For ltMenu 6 the bottom buttons stay visible, and the label becomes
                            // "Join" when zorroDomain is set. For any other value the bottom bar
                            // is hidden.
                            if(AppConfiguration.get().ltMenu == 6) {
                                if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain))
                                    tvCreateTeam.setText("Join");
                                discoverflag = AppConfiguration.get().ltMenu;
                            }
                            else{
                                bottomLayout.setVisibility(View.GONE);
                                // For ltMenu values of 1000 or below, the list is keyed by
                                // PROFILE_ID, with ltMenu as the type.
                                discoverflag = AppConfiguration.get().ltMenu;
                            }

                        // Menu values above 1000 list the "<value>.20" channel with type 3
                        EventProxy.getInstance().getList(discoverflag>1000?discoverflag+".20":AppConfiguration.get().PROFILE_ID.toString(), discoverflag>1000?3:discoverflag, force, new EventCallback() {
                            @Override
                            public void callback(final List<Event> events) {
                                if (ret == 1 && events != null && getActivity() != null) {
                                    isLoaded = true;
                                    // The home row is added to the received list itself, at index
                                    // 0. Clicks and long presses treat ID 0 as home.
                                    Event mEvent = new Event();
                                    mEvent.ID = 0L;
                                    mEvent.DeviceName = getString(R.string.home);
                                    events.add(0, mEvent);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The adapter keeps this list object rather than a
                                            // copy.
                                            teamListAdapter.setTeams(events);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    private class TeamListAdapter extends RecyclerView.Adapter<TeamHolder> {

        List<Event> teams = new ArrayList<Event>();

        public void setTeams(List<Event> newTeams) {
            // Empties the list the previous call handed in before holding the new one.
            teams.clear();
            teams = newTeams;
            notifyDataSetChanged();
        }

        public void appendTeam(Event t) {
            teams.add(t);
            notifyDataSetChanged();
        }

        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // teamListView supplies layout params only; the view is not attached here.
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.team_item_tile, teamListView, false);
            return new TeamHolder(contentView);
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            holder.bindData(teams.get(position));
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }
    }

    private class TeamHolder extends RecyclerView.ViewHolder {
        Event event;
        TextView textView;
        View flagView;

        public TeamHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            flagView = itemView.findViewById(R.id.flag_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the highlight, redraws every row, and posts the selection. The home
                    // row posts null.
                    currentTeamId = event.ID;
                    teamListAdapter.notifyDataSetChanged();
                    if (event.ID == 0) {
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(null));
                    } else {
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(event));
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the home row shows no dialog but is still consumed.
                    if (event.ID != 0) {
                        new AlertDialog.Builder(getContext()).setTitle("Leave")
                                .setMessage("Do you want to Un-follow " + event.DeviceName + " ? ")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // With homeStyle 4 and a zorroDomain, leaving goes through
                                        // confirmFollow(false); otherwise a command built from
                                        // PROFILE_ID is sent. Either way the list reloads only
                                        // when ret is 1.
                                        if(AppConfiguration.get().homeStyle.intValue() == 4 && !TextUtils.isEmpty(AppConfiguration.get().zorroDomain))
                                            UserProxy.getInstance().confirmFollow(event.ID, false, new BaseCallback(){
                                                @Override
                                                public void callback() {
                                                    if (ret == 1 && getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadAllTeams(true);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        else
                                            EventProxy.getInstance().command(event.ID, ":-" + AppConfiguration.get().PROFILE_ID,null, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    if (ret == 1 && getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadAllTeams(true);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                    }
                                }).setNegativeButton("Cannel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        public void bindData(Event event) {
            this.event = event;
            textView.setText(event.DeviceName);
            // Both IDs are Long objects, so they are compared as long values; == would compare
            // references.
            if (currentTeamId.longValue() == event.ID.longValue()) {
                flagView.setBackgroundResource(R.drawable.rounder_light_green);
            } else {
                flagView.setBackgroundResource(R.drawable.rounder_light_grey);
            }
        }
    }

}
