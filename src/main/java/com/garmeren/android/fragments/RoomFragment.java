/*
 * Runs one chat room screen: it loads the cached room and fills a RecyclerView with stored chats,
 * pending unsent chats and a server fetch. It then joins the room's IM channel and keeps the list
 * current from event-bus messages. Outgoing messages follow one path: addNormalTemp or
 * addUploadTemp saves a Temp row and shows it as a pending item, sendMessage uploads any local
 * file through TransferMgr first, and addChat posts it and swaps the pending item for the server's
 * chat. Audio and video calls start through RTCController and are signalled to the peer as IM
 * messages, which whenLiveMessage handles on the receiving side. onCreateView must build the
 * helpers before loadRoom, and room must be loaded before the send, call and AMA-state methods
 * run, since they read it.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.EditChatActionEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.MultiChatActionEvent;
import com.garmeren.android.events.ResumeMessageEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.fragments.helper.AMABotBarHelper;
import com.garmeren.android.fragments.helper.RoomActionBarHelper;
import com.garmeren.android.fragments.helper.RoomBotBarHelper;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.room.ChatListAdapter;
import com.garmeren.android.view.room.rtc.RTCController;
import com.garmeren.module.ama.AmaBotActionEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements TransferUploadListener so finished or failed uploads started in sendMessage come back
 * to onSuccess and onFailure. Implements OnBackPress so the hosting RoomActivity can ask this
 * fragment before handling the back key.
 */
public class RoomFragment extends Fragment implements TransferUploadListener, RoomActivity.OnBackPress {

    private static final String TAG = "RoomFragment";

    /**
     * Layout mode. NORMAL inflates fragment_room with a reversed list, where position 0 is the
     * bottom row. EXTERNAL inflates fragment_official with a top-down list. The mode also decides
     * which scroll direction triggers loadMore.
     */
    private static final int LAYOUT_NORMAL = 0;
    private static final int LAYOUT_EXTERNAL = 1;

    private View mContentView;
    private RecyclerView listView;
    private ChatListAdapter listAdapter;
    private LinearLayoutManager mLayoutManager;

    private Long channelId;
    /**
     * A null roomId makes onCreateView finish the host activity instead of loading anything.
     */
    private Long roomId;
    private Menu mMenu;

    /**
     * Cached room record set in loadRoom. The send, call, AMA-state and bot methods all
     * dereference it.
     */
    private Like room;

    /**
     * Only the two factory methods set this field; the default is the normal layout.
     */
    private int layoutType = LAYOUT_NORMAL;
    /**
     * Created with the fragment and used only to delay the scroll to the newest item by 200 ms
     * after a message is appended.
     */
    private Handler uiHandler = new Handler();

    /**
     * Set when loadMore starts a request and cleared on the UI thread when the response is
     * handled, so scroll events do not start overlapping page requests.
     */
    private boolean isLoadMore = false;
    /**
     * Both names are built inside the loadData server callback, so they stay null until the first
     * fetch for this room returns.
     */
    private String ircRoom;
    /**
     * Call room name passed to RTCController. Before loadData builds it, it is null.
     */
    private String rtcRoom;
    private RoomChatBarHelper chatBarHelper;
    private RoomActionBarHelper actionBarHelper;
    private RoomBotBarHelper botBarHelper;

    private TransferMgr mTransferMgr;
    /**
     * Holds the selection between the room picker launched with request 7 and its result in
     * onActivityResult.
     */
    private MultiChatActionEvent forwardEv;
    /**
     * Holds the chat being edited between the text-entry screen launched with request 18 and its
     * result.
     */
    private EditChatActionEvent editEv;

    /**
     * Set only by newExternalInstance; it receives the inflated content view in onViewCreated.
     */
    private OnFragmentCreatedListener onFragmentCreatedListener;

    /**
     * A non-zero value selects the RoomChatBarHelper constructor that takes the points value.
     */
    private int cashPoints;
    /**
     * Read once, after the first server fetch in loadData, to decide whether to start a call.
     */
    private int callId;

    /**
     * Shared callback for every RTCController.newCall made here. It turns the local user's accept
     * or hang-up into an IM signal whose type is video or audio depending on isVideo.
     */
    private RTCController.RTCActionCallback mRtcActionCallback = new RTCController.RTCActionCallback() {
        @Override
        public void localAccept(boolean isVideo) {
            sendRtcMessage(isVideo?Chat.TYPE_VIDEO_CALL:Chat.TYPE_AUDIO_CALL, Chat.SUBTYPE_RTC_ACCEPT, "", getContext().getApplicationContext().getString(R.string.accept));
        }

        @Override
        public void localHangup(boolean isVideo) {
            sendRtcMessage(isVideo?Chat.TYPE_VIDEO_CALL:Chat.TYPE_AUDIO_CALL, Chat.SUBTYPE_RTC_HANGUP, "", getContext().getApplicationContext().getString(R.string.hangup));
        }
    };

    /**
     * Fragments need a public no-argument constructor. An instance made only this way has a null
     * roomId, so onCreateView finishes the host activity.
     */
    public RoomFragment() {
    }

    /**
     * Builds a room in the normal layout. A cash value of 0 keeps the default chat bar, and a
     * callId other than -1 starts a call once loadData has built the call room name.
     */
    public static RoomFragment newNormalInstance(Long channelId, Long roomId, int cash, int callId) {
        RoomFragment instance = new RoomFragment();
        instance.channelId = channelId;
        instance.roomId = roomId;
        instance.cashPoints = cash;
        instance.callId = callId;
        instance.layoutType = LAYOUT_NORMAL;
        return instance;
    }

    /**
     * Builds a room in the official-style layout. The listener receives the content view as soon
     * as the view exists.
     */
    public static RoomFragment newExternalInstance(Long channelId, Long roomId, OnFragmentCreatedListener listener) {
        RoomFragment instance = new RoomFragment();
        instance.channelId = channelId;
        instance.roomId = roomId;
        instance.layoutType = LAYOUT_EXTERNAL;
        instance.onFragmentCreatedListener = listener;
        return instance;
    }

    /**
     * Lets the host hand over its menu early, so loadRoom and whenSwitchRoomMode can rebuild it
     * before the framework calls onPrepareOptionsMenu.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public View getContentView() {
        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onPrepareOptionsMenu, which picks the option or cancel
        // menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layoutType == LAYOUT_NORMAL) {
            mContentView = inflater.inflate(R.layout.fragment_room,
                    container, false);
        } else {
            mContentView = inflater.inflate(R.layout.fragment_official,
                    container, false);
        }

        // The chat bar is created first because loadRoom, called later in this method, passes the
        // room to it.
        if (cashPoints == 0) {
            chatBarHelper = new RoomChatBarHelper(getActivity()).initView(mContentView.findViewById(R.id.action_bottom_bar));
        } else {
            chatBarHelper = new RoomChatBarHelper(getActivity(),cashPoints).initView(mContentView.findViewById(R.id.action_bottom_bar));
        }
        // Every action from the multi-select bar packs the selected chats into a
        // MultiChatActionEvent and calls whenMultiChatAction directly, not through the bus. It
        // then always returns to mode 0, even when nothing was selected.
        actionBarHelper = new RoomActionBarHelper(getActivity(), new RoomActionBarHelper.OnActionListener() {
            @Override
            public void onAction(int action) {
                Collection<Chat> selectedList = listAdapter.getSelectedList();
                if (selectedList != null && selectedList.size() > 0) {
                    MultiChatActionEvent ev = new MultiChatActionEvent(action);
                    ev.chats.addAll(selectedList);
                    whenMultiChatAction(ev);
                }
                whenSwitchRoomMode(new SwitchRoomModeEvent(0));
            }
        }).initView(mContentView.findViewById(R.id.multi_bottom_bar));

        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);

        listAdapter = new ChatListAdapter(getActivity());
        // In the normal layout reverseLayout is true, so position 0 is the newest message at the
        // bottom. The later smoothScrollToPosition(0) calls rely on this to show a just-sent
        // message.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, layoutType == LAYOUT_NORMAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // Returning false leaves the touch to the RecyclerView, so the list still scrolls while
        // the expanded bottom panel is closed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatBarHelper != null)
                    chatBarHelper.closeBottomUp();
                return false;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // In the reversed normal list the last position is the oldest row at the top, so
                // an upward scroll (dy < 0) that reaches it loads older chats. In the external
                // list the same happens on a downward scroll (dy > 0). For example, with 20 items
                // a last visible position of 19 meets the test.
                if (layoutType == LAYOUT_NORMAL) {
                    int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = mLayoutManager.getItemCount();

                    if ((lastVisibleItem >= totalItemCount - 1) && (dy < 0) && !isLoadMore)
                        loadMore();
                } else {
                    int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = mLayoutManager.getItemCount();

                    if ((lastVisibleItem >= totalItemCount - 1) && (dy > 0) && !isLoadMore)
                        loadMore();
                }
            }
        });
        listAdapter.setOnItemClickListener(new ChatListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                if (chatBarHelper!=null)
                    chatBarHelper.closeBottomUp();
            }
        });
        // Registration on the bus comes after loadRoom, so the subscriber methods, which read
        // room, receive no events before it is set.
        if (roomId != null) {
            loadRoom(roomId);
        } else {
            getActivity().finish();
        }
        EventBus.getBus().register(this);
        mTransferMgr = new TransferMgr(getContext());
        chatBarHelper.setCallback(new RoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String msg) {
                // Plain text is sent as type 1, subtype 0. The same pair later makes addChat
                // forward the text to the room bot.
                addNormalTemp(1, 0, null, msg, null, null, null, null, null, null, null, null);
            }

            @Override
            public void voiceCallback(String path, long duration) {
                // Voice and video both go through addUploadTemp with no title, so they become type
                // 1 media messages with the duration stored in points.
                addUploadTemp(path, null, (int) duration);
            }

            @Override
            public void stickerCallback(String url) {
                // A sticker needs no upload; its URL goes into fileUrl, and sendMessage posts it
                // directly because it starts with http.
                addNormalTemp(1, 0, null, null, null, null, null, null, url, null, null, null);
            }

            @Override
            public void videoCallback(String path, long duration) {
                addUploadTemp(path, null, (int) duration);
            }

            @Override
            public void rtcCallback(boolean isVideo) {
                // Nothing happens without a network connection.
                if (SystemUtil.hasInternet(getContext())) {
                    // The peer is whichever of the room's two account ids is not the current
                    // account. For example, AccountID -42, OriginalID 7 and own id 42 give peer 7.
                    // The avatar letter is the title's first character, or C for an empty title.
                    // The IM signal carries caller and recipient ids in ExtraInfo.
                    RTCController.newCall(getContext().getApplicationContext(), Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? Math.abs(room.OriginalID) : Math.abs(room.AccountID), room.getTitle().length()>0?room.getTitle().substring(0,1):"C", rtcRoom,true, isVideo, mRtcActionCallback);
                    sendRtcMessage(isVideo?Chat.TYPE_VIDEO_CALL:Chat.TYPE_AUDIO_CALL, Chat.SUBTYPE_RTC_CALL, "#rtcCaller=" + AppConfiguration.get().ACCOUNT_ID + " #rtcRecipients=" + Math.abs(room.OriginalID), getString(isVideo?R.string.video_call:R.string.audio_call));
                }
            }
        });
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only external instances have a listener.
        if (onFragmentCreatedListener != null) {
            onFragmentCreatedListener.onFragmentCreated(mContentView);
        }
    }

    /**
     * Returns false after leaving selection mode or closing the expanded bottom panel. It also
     * returns false while RTCController shows its waiting view. Otherwise it returns true.
     */
    @Override
    public boolean onBackPress() {
        if (listAdapter != null && listAdapter.getMode() == 1) {
            whenSwitchRoomMode(new SwitchRoomModeEvent(0));
        } else if (chatBarHelper != null && chatBarHelper.isExtendUp()) {
            chatBarHelper.closeBottomUp();
        }
        else {
            if (!RTCController.isWaitingShow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters from the bus and leaves the IM channel joined in loadData, so no further events
     * or messages reach this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        if (chatBarHelper != null) {
            chatBarHelper.onDestory();
        }
        EventBus.getBus().unregister(this);
        IMService.partChannel(getContext());
        super.onDestroy();
    }

    /**
     * Parses the IM text as a Chat and handles the branches in order: delete, edit, call
     * signalling, then a normal append. Malformed JSON or any other exception is printed and the
     * message is dropped.
     */
    @Subscribe
    public void whenLiveMessage(IMMessageEvent ev) {
        try {
            Gson gson = new Gson();
            Chat liveChat = new Gson().fromJson(ev.text, Chat.class);
            if (listAdapter == null)
                return;
            // A deleted chat keeps its stored row, if it has one. Its content is rewritten as a text
            // placeholder, with file, page, audio and title cleared, and the list shows it.
            if (liveChat.deleteTime > 0) {
                ChatMessage msg = LikeProxy.getInstance().getLocalChatMessage((liveChat.ID));
                Chat chat = msg == null ? liveChat : gson.fromJson(msg.content, Chat.class);
                chat.Type = Chat.TYPE_CHAT;
                chat.Message = getResources().getString(R.string.message_be_deleted);
                chat.FileUrl = null;
                chat.PageUrl = null;
                chat.AudioUrl = null;
                chat.Title = null;
                if (msg != null) {
                    msg.content = gson.toJson(chat);
                    msg.save();
                }
                listAdapter.update(chat);
            } else if (liveChat.editTime > 0) {
                // A chat sent or received live in this session has no stored row yet.
                ChatMessage msg = LikeProxy.getInstance().getLocalChatMessage((liveChat.ID));
                if (msg != null) {
                    msg.content = new Gson().toJson(liveChat);
                    msg.save();
                }
                listAdapter.update(liveChat);
            } else if (liveChat.Type == Chat.TYPE_VIDEO_CALL || liveChat.Type == Chat.TYPE_AUDIO_CALL) {
                if (liveChat.SubType == Chat.SUBTYPE_RTC_CALL) {
                    // An incoming call is shown only when requestFloatWindowPermission returns
                    // true. Otherwise the signal is ignored.
                    if(SystemUtil.requestFloatWindowPermission(getActivity()))
                        RTCController.newCall(getContext().getApplicationContext(), Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? Math.abs(room.OriginalID) : Math.abs(room.AccountID), room.getTitle().length()>0?room.getTitle().substring(0,1):"C", rtcRoom, false, liveChat.Type==Chat.TYPE_VIDEO_CALL, mRtcActionCallback);
                } else if (liveChat.SubType == Chat.SUBTYPE_RTC_ACCEPT) {//accept
                    RTCController.remoteAccept();
                } else if (liveChat.SubType == Chat.SUBTYPE_RTC_HANGUP) {//hangup
                    RTCController.remoteHangup();
                }

            } else {
                // New chats are appended as news, and the AMA state is re-checked because the
                // latest AMA item may have changed.
                List<Chat> chats = new ArrayList<>();
                chats.add(liveChat);
                listAdapter.appendNews(chats);
                checkAMACurrentState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends a picked favorite as a new chat in this room. The title gets an FW: prefix, the item
     * id becomes the reference, and PhotoID is passed as the last argument.
     */
    @Subscribe
    public void whenSelectFavorite(SelectItemEvent ev) {
        if (ev.item != null) {
            addNormalTemp(ev.item.Type, ev.item.SubType, "FW:" + ev.item.Title, ev.item.Message, ev.item.Address, ev.item.Lat, ev.item.Log, ev.item.Radius, ev.item.FileUrl, ev.item.PageUrl, ev.item.ID, ev.item.PhotoID);
        }
    }


    /**
     * Type 1 removes the chat, type 0 replaces it, and any other type is ignored.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 1) {
            listAdapter.delete(event.chat);
        } else if (event.type == 0) {
            listAdapter.update(event.chat);
        }
    }

    /**
     * Action 0 forwards: the event is kept and the room picker opens, and the sending happens in
     * onActivityResult under request 7. Action 1 adds each chat to favorites. Action 2 deletes.
     */
    @Subscribe
    public void whenMultiChatAction(final MultiChatActionEvent ev) {
        if (ev.action == 0) {
            forwardEv = ev;
            SelectRoomActivity.pickRoom(getActivity(), 7, 1);
        } else if (ev.action == 1) {
            for (final Chat chat : ev.chats) {
                final Long chatId = chat.ID;
                // Each favorite callback increments the shared count; the success toast is posted
                // once the count reaches the number of chats. For example, with 3 chats it is
                // posted on the third callback.
                EventProxy.getInstance().forwardItem(Event.EVENT_FAVORITE, chat.ID, Comment.TYPE_CHAT, new BaseCallback() {
                    @Override
                    public void callback() {
                        CacheMap.saveFavItemId(getActivity(), chatId);
                        ev.count++;
                        if (ev.count >= ev.chats.size()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        } else if (ev.action == 2) {
            for (final Chat cc : ev.chats) {
                // A positive id is a chat the server knows, so it is deleted remotely and then
                // removed locally on the UI thread. A non-positive id is an unsent Temp whose
                // database id is the absolute value, so it is removed locally at once.
                if (cc.ID > 0) {
                    final Chat chat = cc;
                    EventProxy.getInstance().deleteItem(chat.ID, Comment.TYPE_CHAT, new BaseCallback() {
                        @Override
                        public void callback() {
                            ev.count++;
                            // Each callback removes the local row and list item for its own chat.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Delete().from(ChatMessage.class).where("id=?", chat.ID).execute();
                                    listAdapter.deleteWithoutNotify(chat);
                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                } else {
                    Temp.delete(Temp.class, Math.abs(cc.ID));
                    listAdapter.delete(cc);
                }
            }
        }
    }

    /**
     * Opens the text-entry screen prefilled with the chat's current message; the result comes back
     * under request 18.
     */
    @Subscribe
    public void whenEditChatMessage(EditChatActionEvent ev) {
        editEv = ev;
        ContainerActivity.goForResult(getActivity(), ContainerActivity.TYPE_ENTER_TEXT, 18, getResources().getString(R.string.back), getResources().getString(R.string.tip_please_enter_text), ev.chat.Message);
    }

    /**
     * Mode 0 is normal chatting with the chat bar shown. Mode 1 is selection, with the
     * multi-select bar shown and the cancel menu inflated.
     */
    @Subscribe
    public void whenSwitchRoomMode(SwitchRoomModeEvent ev) {
        listAdapter.switchMode(ev.mode);
        onPrepareOptionsMenu(mMenu);
        if (chatBarHelper != null) {
            chatBarHelper.closeBottomUp();
            chatBarHelper.setVisible(ev.mode == 0);
        }
        if (actionBarHelper != null) {
            actionBarHelper.setVisible(ev.mode == 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result is ignored, so only RESULT_OK data is read below.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Each non-empty photo path is uploaded without a title, so it becomes a type 1 media
        // message.
        if (requestCode == 2) {
            String[] pathes = data.getStringArrayExtra("photos");
            for (String path : pathes) {
                if (!TextUtils.isEmpty(path)) {
                    addUploadTemp(path, null, null);
                }
            }
        } else if (requestCode == 31) {
            String path = data.getStringExtra("path");
            if (!TextUtils.isEmpty(path)) {
                // Passing the file name as title makes addUploadTemp choose type 4, the file
                // message type.
                addUploadTemp(path, new File(path).getName(), null);
            }
        } else if (requestCode == 4) {
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            double radius = data.getDoubleExtra("radius", 0);

            // A location is sent as type 8. Missing extras default to 0.
            addNormalTemp(8, 0, null, null, null, lat, lng, radius, null, null, null, null);
        } else if (requestCode == 17) {
            // Only the first picked user is used; their fetched profile becomes a type 11 card
            // with the head icon URL as fileUrl and the profile id as reference.
            if (data.hasExtra("userids")) {
                long[] userIds = data.getLongArrayExtra("userids");
                if (userIds != null && userIds.length > 0) {
                    UserProxy.getInstance().getProfile(userIds[0], new EventCallback() {
                        @Override
                        public void callback(final Event user) {
                            if (ret == 1 && user != null && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = FaceLoader.getHeadIconUrl(user.AccountID);
                                        addNormalTemp(11, 1, user.getAccountName(), user.Description, null, null, null, null, url, null, user.ID, null);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else if (requestCode == 7) {
            // Sends one chatApi request for every picked room and every kept chat, each
            // referencing the original chat. All of them share forwardEv.count.
            long[] ids = data.getLongArrayExtra("ids");
            for (long id : ids) {

                for (final Chat chat : forwardEv.chats) {
                    List<NameValue> params = generateForwardParams(chat);
                    params.add(new NameValue("room", id));
                    ChatProxy.getInstance().chatApi(Event.EVENT_CHAT, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            forwardEv.count++;
                            if (forwardEv.count >= forwardEv.chats.size() && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else if (requestCode == 18) {
            // Sends the new text for the kept chat's id under its FollowingID. The database write
            // runs in the callback, and only the list update is moved to the UI thread.
            final String message = data.getStringExtra("text");
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("message", message));
            ChatProxy.getInstance().chatApi(editEv.chat.FollowingID, editEv.chat.ID, paras, new ChatCallback() {
                @Override
                public void callback(final Chat c, List<Comment> cs) {
                    if (ret == 1) {
                        // The stored message, if any (one sent in this session has none yet), is
                        // replaced with the server's edited chat before the list is updated.
                        ChatMessage item = new Select().from(ChatMessage.class).where("id=?", editEv.chat.ID).executeSingle();
                        if (item != null) {
                            item.content = new Gson().toJson(c);
                            item.save();
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.update(c);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the chat's content into request fields with referenceid set to the original chat id.
     * geocode joins Lat, Log and Radius with commas.
     */
    private List<NameValue> generateForwardParams(Chat chat) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("fileurl", chat.FileUrl));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        return params;
    }

    /**
     * Action 0 sends subtype 104 with -1 as the last argument, action 1 sends subtype 105, and any
     * other action sends subtype 104. The non-null -1 keeps addNormalTemp from filling the
     * recipient for the recall. The other two actions get the recipient from the latest AMA item.
     */
    @Subscribe
    public void whenAMABotActionComing(AmaBotActionEvent ev) {
        Integer points = null;
        int subtype;
        String msg;
        if (ev.action == 0) {
            subtype = 104;
            msg = "Question recalled";
            points = -1;
        } else if (ev.action == 1) {
            subtype = 105;
            msg = "Question is rejected";
        } else {
            subtype = 104;
            msg = "Question closed";
        }
        addNormalTemp(1, subtype, null, msg, null, null, null, null, null, null, null, points);
    }

    /**
     * Builds a pending chat from the arguments, saves it, shows it with state 1, re-checks the AMA
     * state and sends it. The list scrolls to the newest row 200 ms later, after the append has
     * been laid out.
     */
    private void addNormalTemp(Integer type, Integer subtype, String title, String message, String address, Double lat, Double lng, Double radius, String fileUrl, String pageUrl, Long referenceId, Integer photoId) {
        SubtypeItem subtypeItem = getNewAMASubtype(subtype);

        User host = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.title = title;
        temp.message = message;
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        temp.type = type;
        temp.subtype = subtypeItem.subtype;
        temp.address = address;
        temp.lat = lat;
        temp.log = lng;
        temp.radius = radius;
        temp.fileurl = fileUrl;
        temp.pageurl = pageUrl;
        temp.referenceid = referenceId;
        // Outside AMA rooms the last argument is stored in points.
        if (room.SubType != Like.SUBTYPE_AMA) {
            temp.points = photoId != null ? Long.valueOf(photoId) : null;
        }
        temp.takentime = System.currentTimeMillis();

        // For subtypes above 102 without that argument, the recipient is the other party of the
        // latest AMA item, and it is copied into points. For example, item AccountID 42,
        // OriginalID -7 and own id 42 give 7.
        if (subtypeItem.subtype > 102 && photoId == null) {
            temp.to = Math.abs(subtypeItem.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ? Math.abs(subtypeItem.item.OriginalID) : Math.abs(subtypeItem.item.AccountID);
            temp.points = temp.to;
        }

        // A latest item that is an ask is referenced by its own id. Other items below subtype 104
        // pass on their ReferenceID.
        if (subtypeItem.item != null) {
            if (subtypeItem.item.SubType == Chat.SUBTYPE_AMA_ASK) {
                temp.referenceid = subtypeItem.item.ID;
            } else {
                if (subtypeItem.item.SubType < 104)
                    temp.referenceid = subtypeItem.item.ReferenceID;
            }
        }


        // Saved before parseChat so the Temp has the database id that replaceTemp and
        // changeItemState later match as -getDbId().
        temp.save();
        Chat tempChat = temp.parseChat(host);
        tempChat.state = 1;
        listAdapter.appendItem(tempChat);

        checkAMACurrentState();

        sendMessage(temp);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Queues a local file path as a pending chat. The same path is stored in both fileurl and
     * audiourl, and sendMessage uploads it before posting.
     */
    private void addUploadTemp(String path, String title, Integer duration) {
        SubtypeItem subtypeItem = getNewAMASubtype(0);

        User host = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        // a titled upload is a file, otherwise a media message
        temp.type = TextUtils.isEmpty(title) ? 1 : 4;
        temp.points = duration != null ? Long.valueOf(duration) : null;
        temp.title = title;
        temp.subtype = subtypeItem.subtype;
        temp.fileurl = path;
        temp.audiourl = path;
        temp.takentime = System.currentTimeMillis();

        // Unlike addNormalTemp, any subtype above 102 fills the recipient here.
        if (subtypeItem.subtype > 102) {
            temp.to = Math.abs(subtypeItem.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ? Math.abs(subtypeItem.item.OriginalID) : Math.abs(subtypeItem.item.AccountID);
            temp.points = temp.to;
        }

        if (subtypeItem.item != null) {
            if (subtypeItem.item.SubType == Chat.SUBTYPE_AMA_ASK) {
                temp.referenceid = subtypeItem.item.ID;
            } else {
                // For a non-ask latest item the reference comes from its Points field.
                temp.referenceid = subtypeItem.item.Points;
            }
        }

        temp.save();
        Chat tempChat = temp.parseChat(host);
        tempChat.state = 1;
        listAdapter.appendItem(tempChat);

        checkAMACurrentState();

        sendMessage(temp);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Chooses the subtype for a new message. Outside AMA rooms the requested subtype passes
     * through unchanged. In AMA rooms 104 and 105 are kept. Otherwise the room owner gets 102
     * after an ask, 103 after an ask-continue or conversation, and 101 in any other case. Anyone
     * else gets 103 after those three subtypes and -1 otherwise.
     */
    private SubtypeItem getNewAMASubtype(Integer subtype) {
        SubtypeItem subtypeItem = new SubtypeItem();
        if (room.SubType == Like.SUBTYPE_AMA) {
            Chat item = listAdapter.getLatestAMAItem();
            subtypeItem.item = item;
            if (subtype == 105 || subtype == 104) {
                subtypeItem.subtype = subtype;
            } else {
                if (item != null) {
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        // room owner
                        if (item.SubType == Chat.SUBTYPE_AMA_ASK) {
                            subtypeItem.subtype = 102;
                        } else if (item.SubType == Chat.SUBTYPE_AMA_ASK_CONTINUE || item.SubType == Chat.SUBTYPE_AMA_CONVERSATION) {
                            subtypeItem.subtype = 103;
                        } else {
                            subtypeItem.subtype = 101;
                        }
                    } else {
                        // other people
                        if (item.SubType == Chat.SUBTYPE_AMA_ASK || item.SubType == Chat.SUBTYPE_AMA_ASK_CONTINUE || item.SubType == Chat.SUBTYPE_AMA_CONVERSATION) {
                            subtypeItem.subtype = 103;
                        } else {
                            // not allowed to ask
                            subtypeItem.subtype = -1;
                        }
                    }
                } else {
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        subtypeItem.subtype = 101;
                    } else {
                        // other people, not allowed to ask
                        subtypeItem.subtype = -1;
                    }
                }
            }
        } else {
            subtypeItem.subtype = subtype;
        }

        return subtypeItem;
    }

    /**
     * item is the latest AMA chat and is null outside AMA rooms or when there is none. Callers
     * check it before reading its fields.
     */
    public class SubtypeItem {
        Chat item;
        int subtype;
    }

    /**
     * Reloads the pending Temp by the absolute value of the list id and runs it through
     * sendMessage again. A numeric fileurl resumes its earlier upload there.
     */
    @Subscribe
    public void resumeMessage(ResumeMessageEvent event) {
        Temp temp = Temp.load(Temp.class, Math.abs(event.id));
        sendMessage(temp);
    }

    /**
     * Appends a dot to the title while the IM connection is up.
     */
    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent ev) {
        getActivity().getWindow().invalidatePanelMenu(0);
        ((DefaultActivity) getActivity()).setActionBarTitle(ev.room.Title + (IMService.isConnected() ? "." : ""));
    }

    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent ev) {
        getActivity().finish();
    }

    /**
     * Keeps the latest menu and does nothing until both the room and the menu exist. Selection
     * mode inflates the cancel menu, and otherwise the option menu is inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu m) {
        mMenu = m;
        if (room == null || mMenu == null) {
            return;
        }
        mMenu.clear();
        if (listAdapter != null && listAdapter.getMode() == 1) {
            getActivity().getMenuInflater().inflate(R.menu.menu_action_cancel, mMenu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.menu_action_option, mMenu);
        }
    }

    /**
     * Reads the room from cache only, so chatBarHelper must already exist. Person rooms show the
     * plain title. Other rooms add an ellipsis while IM is disconnected.
     */
    public void loadRoom(Long id) {
        room = LikeProxy.getInstance().getLikeInCache(id);
        chatBarHelper.setRoom(room);
        botBarHelper = RoomBotBarHelper.getHelper(getActivity(), mContentView.findViewById(R.id.room_tag_bar), room);
        getActivity().getWindow().invalidatePanelMenu(0);
        if (mMenu != null) {
            onPrepareOptionsMenu(mMenu);
        }

        ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            ((DefaultActivity) getActivity()).setActionBarTitle(room.Type == Like.TYPE_PERSON_ALERT_OFF || room.Type == Like.TYPE_PERSON_ALERT_ON ? room.Title: room.Title + (IMService.isConnected() ? "" : "..."));
        }
        checkAMACurrentState();
        loadData();
    }

    /**
     * Shows stored chats and pending Temp chats at once, then asks the server for newer ones.
     * Temps are inserted before setData receives the stored chats. lasttime is the negated last
     * stored ModifyTime plus one: ModifyTime 1000 gives -1001. It stays null when nothing is
     * stored.
     */
    public void loadData() {
        List<Chat> localDatas = LikeProxy.getInstance().getLocalChatsInRoom(room.ID);
        List<Chat> tempDatas = LikeProxy.getInstance().getTempChatsInRoom(room.FollowingID, room.ID);
        Long lasttime = null;
        if (localDatas.size() > 0) {
            lasttime = -(localDatas.get(localDatas.size() - 1).ModifyTime + 1);
        }
        listAdapter.insertData(tempDatas);
        listAdapter.setData(localDatas);
        LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, lasttime, new ChatListCallback() {
            @Override
            public void callback(final List<Chat> chats) {
                if (ret == 1 && chats.size() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.appendNews(chats);
                            checkAMACurrentState();
                        }
                    });
                }
                // The channel and call names are built even when the fetch fails, so the IM join
                // happens on every first response.
                ircRoom = "#";
                rtcRoom = "from";

                // Official and group rooms use the room's FromID. Person rooms put the smaller
                // account id first so both sides build the same name: ids 42 and 7 give #7v42.
                if (room.Type==Like.TYPE_OFFICIAL_ALERT_OFF || room.Type==Like.TYPE_OFFICIAL_ALERT_ON || room.Type==Like.TYPE_GROUP_ALERT_OFF || room.Type==Like.TYPE_GROUP_ALERT_ON) {
                    ircRoom += "g" + room.FromID;
                } else {
                    long account1 = Math.abs(room.AccountID);
                    long account2 = Math.abs(room.OriginalID);
                    if (account1 > account2)
                        ircRoom += account2 + "v" + account1;
                    else
                        ircRoom += account1 + "v" + account2;
                    // The call name starts with the current account: own id 42 with AccountID 42
                    // and OriginalID 7 gives from42to7; own id 7 gives from7to42.
                    if (account1 == AppConfiguration.get().ACCOUNT_ID)
                        rtcRoom += account1 + "to" + account2;
                    else
                        rtcRoom += account2 + "to" + account1;
                }
                IMService.joinChannel(getActivity(), ircRoom);
                // A callId of -1 means no call was requested. 0 starts a video call and any other
                // value starts an audio call. The call starts once rtcRoom has been built.
                if (callId!=-1 && getActivity() != null && SystemUtil.hasInternet(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null)
                                return;
                            RTCController.newCall(getContext().getApplicationContext(), Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? Math.abs(room.OriginalID) : Math.abs(room.AccountID), room.getTitle().length()>0?room.getTitle().substring(0,1):"C", rtcRoom, true, callId==0, mRtcActionCallback);
                            sendRtcMessage(callId==0?Chat.TYPE_VIDEO_CALL:Chat.TYPE_AUDIO_CALL, Chat.SUBTYPE_RTC_CALL, "", getString(callId==0?R.string.video_call:R.string.audio_call));
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies only to official AMA rooms. A non-owner loses the chat bar when getNewAMASubtype
     * returns -1, while the owner keeps it. An AMA bot bar is reconfigured from the latest AMA
     * item.
     */
    private void checkAMACurrentState() {
        if ((room.Type == Like.TYPE_OFFICIAL_ALERT_ON || room.Type == Like.TYPE_OFFICIAL_ALERT_OFF) && room.SubType == Like.SUBTYPE_AMA) {
            SubtypeItem subtypeItem = getNewAMASubtype(0);
            if (AppConfiguration.get().ACCOUNT_ID.intValue() != Math.abs(room.AccountID)) {
                if (subtypeItem.subtype < 0) {
                    // user can not input
                    chatBarHelper.setVisible(false);
                } else {
                    chatBarHelper.setVisible(true);
                }
            } else {
                chatBarHelper.setVisible(true);
            }
            if (botBarHelper != null && botBarHelper instanceof AMABotBarHelper) {
                ((AMABotBarHelper) botBarHelper).configState(subtypeItem.item);
            }
        }

    }


    /**
     * Requests the page older than the last list item and appends it. isLoadMore is reset only
     * inside the UI-thread response handler.
     */
    public void loadMore() {
        isLoadMore = true;
        Long startTime = listAdapter.getLastItemTime();
        if (startTime != null) {
            LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, startTime, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && chats != null && chats.size() > 0) {
                                    listAdapter.appendMore(chats);
                                }
                                isLoadMore = false;
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Routes by fileurl: a null or http value posts at once. A numeric value is a stream id and
     * resumes that upload. A local path starts a new upload whose stream id replaces fileurl, so
     * onSuccess and onFailure can find the Temp. A missing file leaves the item pending.
     */
    private void sendMessage(Temp temp) {
        if (temp.fileurl != null && !temp.fileurl.startsWith("http")) {
            if (!TextUtils.isEmpty(temp.fileurl)) {
                if (Util.validateNumber(temp.fileurl)) {
                    mTransferMgr.resume(Long.parseLong(temp.fileurl), this);
                } else {
                    File file = new File(temp.fileurl);
                    if (!file.exists())
                        return;
                    String filename = file.getName();
                    // replaceAll swaps every occurrence in the name, so img_1.img becomes
                    // jpg_1.jpg.
                    if (filename.endsWith("img")) {
                        filename = filename.replaceAll("img", "jpg");
                    } else if (filename.endsWith("vod")) {
                        filename = filename.replaceAll("vod", "mp4");
                    }
                    String key = "file/" + room.FollowingID + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + filename;
                    long streamId = mTransferMgr.upload(key, temp.fileurl, this);
                    temp.fileurl = "" + streamId;
                    temp.save();
                }
            }
        } else {
            addChat(temp);
        }
    }

    /**
     * On success the pending item with id -getDbId() is replaced by the server chat, the Temp row
     * is deleted and the chat JSON is broadcast over IM. Plain non-empty text also goes to the
     * bot. On failure the item is set to state 2 and the Temp is kept for resumeMessage.
     */
    private void addChat(final Temp temp) {
        List<NameValue> params = temp.getHttpParams();
        ChatProxy.getInstance().chatApi(temp.eventid, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && chat != null) {
                                listAdapter.replaceTemp(-temp.getDbId(), chat);
                                temp.delete();

                                String chatJson = new Gson().toJson(chat);
                                if (getContext() != null)
                                    IMService.sendMessage(getContext().getApplicationContext(), chatJson);
                                if (temp.type == 1 && temp.subtype == 0 && !TextUtils.isEmpty(temp.message))
                                    callBotApi(temp.message);
                            } else {
                                listAdapter.changeItemState(-temp.getDbId(), 2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only official rooms with the AMA, YouTube or translation subtype call the bot. For YouTube,
     * the room's Bot_yt_q extra is appended after a space. Tags come from the bot bar, or are
     * empty without one.
     */
    private void callBotApi(String name) {
        if ((room.Type == Like.TYPE_OFFICIAL_ALERT_ON || room.Type == Like.TYPE_OFFICIAL_ALERT_OFF) && (room.SubType == Like.SUBTYPE_AMA || room.SubType == Like.SUBTYPE_YOUTUBE || room.SubType == Like.SUBTYPE_TRANSLATION)) {
            if (room.SubType == Like.SUBTYPE_YOUTUBE && room.hasExtraInfo("Bot_yt_q")) {
                name += " " + room.getExtraInfo("Bot_yt_q");
            }
            CommonProxy.getInstance().botApi(room, botBarHelper != null ? botBarHelper.getTags() : "", name, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1 && chats != null && chats.size() > 0 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.appendNews(chats);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds a transient Chat that is never saved and goes out only over IM; its ID is the current
     * time in milliseconds. HTML escaping is disabled so Gson writes the = signs in ExtraInfo
     * literally instead of as unicode escapes.
     */
    private void sendRtcMessage(int type, int subtype, String extraInfo, String message) {
        User host = UserProxy.getInstance().getHostUser();
        Chat rtcMessage = new Chat();
        rtcMessage.ID = System.currentTimeMillis();
        rtcMessage.Type = type;
        rtcMessage.SubType = subtype;
        rtcMessage.Message = message;
        rtcMessage.ExtraInfo = extraInfo;
        rtcMessage.AccountID = AppConfiguration.get().ACCOUNT_ID;
        rtcMessage.OriginalID = room.OriginalID;
        rtcMessage.m_FirstName = host.FirstName;
        rtcMessage.m_LastName = host.LastName;

        final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        String json = gson.toJson(rtcMessage);
        if (getContext() != null)
            IMService.sendMessage(getContext().getApplicationContext(), json);
    }

    /**
     * Synchronized so overlapping upload completions update their Temp rows one at a time. The row
     * whose fileurl equals the stream id gets the bucket URL, which makes the http test pass and
     * hands it to addChat.
     */
    @Override
    public synchronized void onSuccess(final Long id, String type, final String url) {
        String bucketUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + url;
        final Temp temp = new Select().from(Temp.class).where("fileurl=?", id).executeSingle();
        if (temp.fileurl != null && id.toString().equals(temp.fileurl)) {
            temp.fileurl = bucketUrl;
        }
        temp.save();
        if (temp.fileurl == null || temp.fileurl.startsWith("http")) {
            addChat(temp);
        }
    }

    /**
     * Marks the pending item whose upload failed as state 2 on the UI thread, which is the same
     * state a failed post gets.
     */
    @Override
    public void onFailure(Long id) {
        final Temp temp = new Select().from(Temp.class).where("fileurl=?", id).executeSingle();

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.changeItemState(-temp.getDbId(), 2);
                }
            });
        }
    }

    /**
     * Implemented by the host of an external instance to receive the inflated view from
     * onViewCreated.
     */
    public interface OnFragmentCreatedListener {
        void onFragmentCreated(View contentView);
    }
}
