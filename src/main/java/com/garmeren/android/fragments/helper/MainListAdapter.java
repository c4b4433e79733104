/*
 * Feeds a RecyclerView timeline from Entry objects mixed with optional header rows and a footer.
 * Callers set the public header fields, then supply content with insertData (leading block) and
 * setData (main block). joinInitData merges the headers and both blocks into list in a fixed
 * order; shows is the part of list that passes the text filter, plus the footer. getItemViewType
 * picks an integer view type from the entry's class, the current style, the channel event from
 * setMainEvent and the app configuration, and onCreateViewHolder turns that type into a matching
 * holder and layout. A separate sticky-header adapter over the same shows list labels rows by the
 * first letter of their t_Spell.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.view.timeline.APPSHolder;
import com.garmeren.android.view.timeline.ChatBriefHolder;
import com.garmeren.android.view.timeline.ChatFullHolder;
import com.garmeren.android.view.timeline.ChatNormalHolder;
import com.garmeren.android.view.timeline.ChatPeriscopeHolder;
import com.garmeren.android.view.timeline.ChatRedHolder;
import com.garmeren.android.view.timeline.ChatRichHolder;
import com.garmeren.android.view.timeline.ChatSimpleHolder;
import com.garmeren.android.view.timeline.ChatSquareHolder;
import com.garmeren.android.view.timeline.ChatTrashHolder;
import com.garmeren.android.view.timeline.ChatVSHolder;
import com.garmeren.android.view.timeline.ChatVerifyHolder;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.garmeren.android.view.timeline.ChatYkItem3Holder;
import com.garmeren.android.view.timeline.ChatYkItem4Holder;
import com.garmeren.android.view.timeline.ChatYkItem5Holder;
import com.garmeren.android.view.timeline.EventAdminHolder;
import com.garmeren.android.view.timeline.EventExpertHolder;
import com.garmeren.android.view.timeline.EventGroupHolder;
import com.garmeren.android.view.timeline.EventLawyerHolder;
import com.garmeren.android.view.timeline.EventPeopleHolder;
import com.garmeren.android.view.timeline.EventTopHolder;
import com.garmeren.android.view.timeline.EventViewHolder;
import com.garmeren.android.view.timeline.MapEventViewHolder;
import com.garmeren.android.view.timeline.MatchReplayHolder;
import com.garmeren.android.view.timeline.MatchReserveHolder;
import com.garmeren.android.view.timeline.NewsFileHolder;
import com.garmeren.android.view.timeline.NewsViewHolder;
import com.garmeren.android.view.timeline.PhotoViewHolder;
import com.garmeren.android.view.timeline.RoomHorizotalHolder;
import com.garmeren.android.view.timeline.RoomSquareHolder;
import com.garmeren.android.view.timeline.RoomViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaContentTile;
import com.garmeren.module.forum.EventSubjectHolder;
import com.garmeren.module.forum.ForumTopicHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundViewHolder;
import com.garmeren.module.job.JobBoardHolder;
import com.garmeren.module.market.MarketPlaceHolder;
import com.garmeren.module.poker.RoomPlayerHolder;
import com.garmeren.module.poker.RoomTrainHolder;
import com.garmeren.module.poker.RoomWatchHolder;
import com.garmeren.module.team.ChatMemberHolder;
import com.garmeren.module.team.EventMemberHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every RecyclerView callback here and in the sticky-header adapter reads shows, not list, so each
 * position refers to the filtered sequence that includes the footer.
 */
public class MainListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = "MainListAdapter";
    /**
     * Context used to inflate every tile layout and handed to each new holder.
     */
    private Activity mActivity;
    /**
     * Tile style code of the channel. It selects layouts in getItemViewType and is passed into
     * several holders. Any value above 100 becomes the view type itself and names a custom tile
     * class.
     */
    private int style;
    /**
     * Package prefix for custom tile classes; while it is empty, view types above 100 fall back to
     * a blank holder.
     */
    private String customizeStylePackage;
    /**
     * Width passed to every holder just before it binds.
     */
    private int tileWidth;
    /**
     * Channel event whose id and kind decide most Like, Chat and Event tiles. getItemViewType
     * dereferences it while typing those entries, so setMainEvent must come before they are shown,
     * or a NullPointerException follows.
     */
    private Event mEvent;
    /**
     * Current filter, stored lowercased so filtEntries can compare it with lowercased titles and
     * contents; null or empty turns filtering off.
     */
    private String filterText;
    /**
     * Footer row; it is added only to shows, never to list, and only while its contentView is
     * non-null.
     */
    public FootObject footObject = new FootObject();
    /**
     * Optional header rows. joinInitData places each one into list only when it is non-null, so
     * set them before the next joinInitData call, which setData and insertData both make.
     */
    public MapObject mapObject;
    public DescriptionObject descriptionObject;
    public TopObject topObject;
    public KMenuObject kMenuObject;
    public SearchObject searchObject;
    public Form60Object form60Object;
    public AdsObject adsObject;
    public AutoplayObject autoplayobject;
    /**
     * Leading content block from insertData; it comes after the header rows and before the
     * description and autoplay rows.
     */
    List<Entry> extList = new ArrayList<>();
    /**
     * Main content block from setData; it comes last and must be non-empty for the autoplay row to
     * appear.
     */
    List<Entry> norList = new ArrayList<>();
    /**
     * Every entry in display order before filtering: header rows, both blocks and appended pages,
     * but never the footer.
     */
    public List<Entry> list = new ArrayList<>();
    /**
     * What the RecyclerView actually shows: the entries of list that pass the filter, in the same
     * order, followed by the footer when it has a view.
     */
    public List<Entry> shows = new ArrayList<>();

    /**
     * View type codes. Each must be unique and at most 100, because getItemViewType returns the
     * style itself for styles above 100 and onCreateViewHolder treats any type above 100 as a
     * custom tile.
     */
    private static final int VIEWTYPE_ADS = 2;
    private static final int VIEWTYPE_TOP = 0;
    private static final int VIEWTYPE_CATEGORY = 1;
    private static final int VIEWTYPE_FOOTER = 3;
    private static final int VIEWTYPE_FORM_60 = 4;
    private static final int VIEWTYPE_EVENT_GROUP = 5;
    private static final int VIEWTYPE_DESCRIPTION = 6;
    private static final int VIEWTYPE_SEARCH = 9;
    private static final int VIEWTYPE_MAP = 7;
    private static final int VIEWTYPE_AUTOPLAY = 8;
    private static final int VIEWTYPE_EVENT_DEFAULT = 19;
    private static final int VIEWTYPE_OTHER = 21;
    private static final int VIEWTYPE_EVENT_PEOPLE = 23;
    private static final int VIEWTYPE_EVENT_HORIZOTAL = 16;
    private static final int VIEWTYPE_EVENT_SQUARE = 17;
    private static final int VIEWTYPE_EVENT_OVAL = 18;
    private static final int VIEWTYPE_EVENT_MEMBER = 51;

    private static final int VIEWTYPE_CHAT_AMA = 20;
    private static final int VIEWTYPE_CHAT_APPS = 43;
    private static final int VIEWTYPE_CHAT_AUTO_MOBILES = 40;
    private static final int VIEWTYPE_CHAT_BRIEF = 33;
    private static final int VIEWTYPE_CHAT_FILE = 44;
    private static final int VIEWTYPE_CHAT_FULL = 13;
    private static final int VIEWTYPE_CHAT_JOB_BOARD = 41;
    private static final int VIEWTYPE_CHAT_MEMBER = 55;
    private static final int VIEWTYPE_CHAT_NORMAL = 11;
    private static final int VIEWTYPE_CHAT_PERISCOPE = 38;
    private static final int VIEWTYPE_CHAT_RED = 32;
    private static final int VIEWTYPE_CHAT_RICH = 24;
    private static final int VIEWTYPE_CHAT_SIMPLE = 22;
    private static final int VIEWTYPE_CHAT_SQUARE = 12;
    private static final int VIEWTYPE_CHAT_TRASH = 37;
    private static final int VIEWTYPE_CHAT_VERIFY = 27;
    private static final int VIEWTYPE_CHAT_YK_ITEM_2 = 25;
    private static final int VIEWTYPE_CHAT_YK_ITEM_3 = 34;
    private static final int VIEWTYPE_CHAT_YK_ITEM_4 = 35;
    private static final int VIEWTYPE_CHAT_YK_ITEM_5 = 36;
    private static final int VIEWTYPE_MARKET_ITEM = 42;
    private static final int VIEWTYPE_CHAT_FUND = 47;
    private static final int VIEWTYPE_CHAT_ZORRO = 56;
    private static final int VIEWTYPE_EVENT_ADMIN = 26;
    private static final int VIEWTYPE_EVENT_EXPERT = 28;
    private static final int VIEWTYPE_EVENT_LAWYER = 29;
    private static final int VIEWTYPE_EVENT_SLIM = 30;
    private static final int VIEWTYPE_EVENT_TITLE = 31;
    private static final int VIEWTYPE_EVENT_FUND = 46;
    private static final int VIEWTYPE_MAP_HORIZOTAL = 45;
    private static final int VIEWTYPE_PHOTO = 39;
    private static final int VIEWTYPE_COMMENT = 15;
    private static final int VIEWTYPE_LIKE = 14;
    private static final int VIEWTYPE_MATCH_RESERVE = 48;
    private static final int VIEWTYPE_MATCH_REPLAY = 49;
    private static final int VIEWTYPE_EVENT_TOP = 50;
    private static final int VIEWTYPE_LIKE_PLAY = 52;
    private static final int VIEWTYPE_LIKE_TRAIN = 53;
    private static final int VIEWTYPE_LIKE_WATCH = 54;
    private static final int VIEWTYPE_ROOM_SQUARE = 58;
    private static final int VIEWTYPE_ROOM_HORIZOTAL = 59;
    private static final int VIEWTYPE_EVENT_HOR_2 = 57;

    /**
     * Marker types for header rows. Each carries its prebuilt contentView, and its class alone
     * decides its view type in getItemViewType.
     */
    public static class AdsObject extends ExtraObject {

    }

    public static class Form60Object extends ExtraObject {

    }

    public static class SearchObject extends ExtraObject {

    }

    public static class AutoplayObject extends ExtraObject {

    }

    public static class MapObject extends ExtraObject {

    }

    public static class DescriptionObject extends ExtraObject {

    }

    /**
     * Top header row. getItemViewType types it by class and does not read this getItemType
     * override.
     */
    public static class TopObject extends ExtraObject {

        @Override
        public int getItemType() {
            return 7;
        }
    }

    public static class KMenuObject extends ExtraObject {

    }

    /**
     * One row that holds several events, shown by EventGroupHolder with the event_tile_group
     * layout.
     */
    public static class EventGroup extends ExtraObject {
        public List<Event> events;
    }

    /**
     * Only stores the activity; style, tile width, channel and data come afterwards through the
     * setters.
     */
    public MainListAdapter(Activity activity) {
        super();
        mActivity = activity;
    }

    /**
     * The channel is used for typing tiles and is handed to each holder created from now on;
     * holders already created keep the value they got.
     */
    public void setMainEvent(Event event) {
        this.mEvent = event;
    }

    /**
     * Rebuilds shows from the whole of list under the new filter, so both narrowing and widening
     * the filter work, then puts the footer back at the end. For example, passing "Cat" stores
     * "cat".
     */
    public void setTextFilter(String text) {
        filterText = text == null ? null : text.toLowerCase();
        shows.clear();
        filtEntries(list);
        if(footObject.contentView != null){
            shows.add(footObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Most recently created holder, overwritten by every onCreateViewHolder call; getHolder
     * returns it.
     */
    BaseViewHolder holder = null;

    public BaseViewHolder getHolder() {
        return holder;
    }

    /**
     * Only view types computed and holders created after this call see the new style.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Applied at the next bind of each row, not to rows already bound.
     */
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * The package must contain tile classes named tile.CustomizeTile followed by the style number.
     */
    public void setCustomizeStylePackage(String packageName) {
        customizeStylePackage = packageName;
    }

    /**
     * The position is in shows, so it counts only filtered rows and includes the footer.
     */
    public Entry getItem(int position) {
        return shows.get(position);
    }

    /**
     * Copies the entries, so later changes to the caller's list have no effect, then rebuilds the
     * whole display through joinInitData.
     */
    public void setData(List<Entry> l) {
        norList.clear();
        norList.addAll(l);
        joinInitData();
    }

    /**
     * Only the two content blocks count; header rows and pages added by appendData are ignored.
     */
    public boolean hasData() {
        return extList.size() > 0 || norList.size() > 0;
    }

    /**
     * Collects ids for the chats in list, including filtered-out ones and appended pages. A chat
     * with relationItems contributes those ids instead of its own, and chats without a positive id
     * are skipped. For example, chat 5 without relations and chat 8 with relations [3, 4] give [5,
     * 3, 4].
     */
    public long[] getDataIds() {
        long[] ls = null;
        if (list != null) {
            List<Long> tempList = new ArrayList<>();
            for (Entry entry : list) {
                if (entry instanceof Chat && entry.getId() != null && entry.getId() > 0) {
                    Chat tmp = (Chat) entry;
                    if (tmp.relationItems != null && tmp.relationItems.size() > 0) {
                        tempList.addAll(tmp.relationItems);
                    } else {
                        tempList.add(entry.getId());
                    }
                }
            }
            // Copied into a primitive array, unboxing each Long.
            ls = new long[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                ls[i] = tempList.get(i);
            }
        }

        return ls;
    }

    /**
     * Replaces only the leading block; the main block from setData stays as it is.
     */
    public void insertData(List<Entry> l) {
        extList.clear();
        extList.addAll(l);
        joinInitData();
    }

    /**
     * Rebuilds list and shows from scratch in this order: ads, form 60, search, map, top, kMenu,
     * the insertData block, description, autoplay, the setData block. For example, with only
     * search and top set, extList [A], norList [B, C] and an autoplay row, list becomes [search,
     * top, A, autoplay, B, C]. Pages added by appendData are dropped.
     */
    public void joinInitData() {
        list.clear();
        shows.clear();
        // Reports the emptied state before the rebuild; the notify at the end reports the rebuilt
        // result.
        notifyDataSetChanged();
        List<Entry> temps = new ArrayList<>();
        if (adsObject != null)
            temps.add(adsObject);
        if (form60Object != null)
            temps.add(form60Object);
        if (searchObject != null)
            temps.add(searchObject);
        if (mapObject != null)
            temps.add(mapObject);
        if (topObject != null)
            temps.add(topObject);
        if (kMenuObject != null)
            temps.add(kMenuObject);
        temps.addAll(extList);
        if (descriptionObject != null)
            temps.add(descriptionObject);
        // The autoplay row appears only when the main block has entries.
        if (autoplayobject != null && norList.size() > 0)
            temps.add(autoplayobject);
        temps.addAll(norList);

        list.addAll(temps);
        // temps holds the same content as list at this point, so shows keeps the order of list.
        filtEntries(temps);
        if(footObject.contentView != null){
            shows.add(footObject);
        }

        notifyDataSetChanged();
    }

    /**
     * Adds a further page to the end of list, after the main block, and its matching entries to
     * shows. The footer is taken out first and put back afterwards so that it stays the last row.
     */
    public void appendData(List<Entry> l) {
        if(footObject.contentView != null){
            shows.remove(footObject);
        }
        list.addAll(l);
        filtEntries(l);
        if(footObject.contentView != null){
            shows.add(footObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to shows each entry of waitList that passes the current text filter, in order. With
     * an empty or null filter every entry passes. A SearchObject always passes, so the search box
     * never filters itself away. Other entries, header objects included, pass only if their
     * lowercased title or content contains the lowercased filterText. For example, "cat" and
     * "Cat" both match the title "Black Cat".
     */
    private void filtEntries(List<Entry> waitList) {
        for (Entry entry : waitList) {
            if (!(entry instanceof SearchObject) && !TextUtils.isEmpty(filterText)) {
                if ((!TextUtils.isEmpty(entry.getTitle()) && entry.getTitle().toLowerCase().contains(filterText))
                        || (!TextUtils.isEmpty(entry.getContent()) && entry.getContent().toLowerCase().contains(filterText))) {
                    shows.add(entry);
                }
            } else {
                shows.add(entry);
            }
        }
    }

    /**
     * Scans list from the end and returns the first positive time it meets, which is the time of
     * the last timed entry. It returns 0 when no entry has a positive time, including when list is
     * empty. For example, times [100, 200, null] give 200.
     */
    public Long getLastItemTime() {
        // i counts from the end: i = 1 reads the last entry and i = size reads the first.
        for (int i = 1; i <= list.size(); i++) {
            Entry entry = list.get(list.size() - i);
            if (entry.getTime() != null && entry.getTime() > 0) {
                return entry.getTime();
            }
        }
        return 0L;
    }

    /**
     * Counts the entries in list that belong to the six content classes, then adds one when the
     * count is not zero; with none it returns 0. For example, 20 chats and nothing else of those
     * classes give 21.
     */
    public int getNextDataPage() {
        int nt = 0;
        for (Entry entry : list) {
            if (entry instanceof Event
                    || entry instanceof Chat
                    || entry instanceof Geo
                    || entry instanceof Comment
                    || entry instanceof Like
                    || entry instanceof Quiz
                    ) {
                nt++;
            }
        }
        if (nt > 0) {
            nt++;
        }
        return nt;
    }

    /**
     * Builds a holder for a type returned by getItemViewType. Header types wrap that header's
     * existing contentView in a JustViewHolder instead of inflating a layout. Every other type
     * inflates its layout with parent supplying the layout params, without attaching it. The
     * result is also stored in the holder field.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEWTYPE_TOP:
                holder = new JustViewHolder(topObject.contentView);
                break;
            case VIEWTYPE_CATEGORY:
                holder = new JustViewHolder(kMenuObject.contentView);
                break;
            case VIEWTYPE_ADS:
                holder = new JustViewHolder(adsObject.contentView);
                break;
            case VIEWTYPE_FOOTER:
                holder = new JustViewHolder(footObject.contentView);
                break;
            case VIEWTYPE_FORM_60:
                holder = new JustViewHolder(form60Object.contentView);
                break;
            case VIEWTYPE_EVENT_GROUP:
                holder = new EventGroupHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_group, parent, false));
                break;
            case VIEWTYPE_DESCRIPTION:
                holder = new JustViewHolder(descriptionObject.contentView);
                break;
            case VIEWTYPE_SEARCH:
                holder = new JustViewHolder(searchObject.contentView);
                break;
            case VIEWTYPE_MAP:
                holder = new JustViewHolder(mapObject.contentView);
                break;
            case VIEWTYPE_AUTOPLAY:
                holder = new JustViewHolder(autoplayobject.contentView);
                break;
            case VIEWTYPE_CHAT_NORMAL:
                // The poollive app replaces this tile, and the full and red chat tiles below, with
                // the VS tile.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_normal, parent, false));
                }
                break;
            case VIEWTYPE_CHAT_SQUARE:
                holder = new ChatSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_square, parent, false));
                break;
            case VIEWTYPE_CHAT_FULL:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatFullHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_full, parent, false));
                }
                break;
            case VIEWTYPE_EVENT_HORIZOTAL:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    // The horizontal event tiles pass -2 in place of style.
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_poollive_lmenu, parent, false), -2);
                } else {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                }
                // Marks the row to span every column; onViewAttachedToWindow applies this when the
                // layout is a staggered grid.
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_MEMBER:
                holder = new EventMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_EVENT_TOP:
                holder = new EventTopHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_top_view, parent, false));
                break;
            case VIEWTYPE_EVENT_HOR_2:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_hor_2, parent, false), -2);
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_SQUARE:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_square, parent, false), style);
                break;
            case VIEWTYPE_EVENT_OVAL:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_oval, parent, false), style);
                break;
            case VIEWTYPE_EVENT_DEFAULT:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new EventSubjectHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_subject_layout, parent, false), style);
                } else {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_default, parent, false), style);
                }
                break;
            case VIEWTYPE_CHAT_AMA:
                holder = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_SIMPLE:
                holder = new ChatSimpleHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple, parent, false));
                break;
            case VIEWTYPE_CHAT_RICH:
                holder = new ChatRichHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_rich, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_2:
                holder = new ChatYkItem2Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item2, parent, false));
                break;
            case VIEWTYPE_CHAT_RED:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else {
                    holder = new ChatRedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_red, parent, false));
                }
                break;
            case VIEWTYPE_CHAT_BRIEF:
                holder = new ChatBriefHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_brief, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_3:
                holder = new ChatYkItem3Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item3, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_4:
                holder = new ChatYkItem4Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item4, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_5:
                holder = new ChatYkItem5Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item5, parent, false));
                break;
            case VIEWTYPE_CHAT_TRASH:
                holder = new ChatTrashHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_trash, parent, false));
                break;
            case VIEWTYPE_CHAT_PERISCOPE:
                holder = new ChatPeriscopeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_periscope, parent, false));
                break;
            case VIEWTYPE_CHAT_AUTO_MOBILES:
                holder = new ForumTopicHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_forum_topic, parent, false));
                break;
            case VIEWTYPE_CHAT_JOB_BOARD:
                holder = new JobBoardHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_job_board, parent, false));
                break;
            case VIEWTYPE_MARKET_ITEM:
                holder = new MarketPlaceHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_market_place, parent, false));
                break;
            case VIEWTYPE_CHAT_APPS:
                holder = new APPSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_apps_list, parent, false));
                break;
            case VIEWTYPE_CHAT_FILE:
                holder = new NewsFileHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_news_file, parent, false));
                break;
            case VIEWTYPE_CHAT_VERIFY:
                holder = new ChatVerifyHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_verify, parent, false));
                break;
            case VIEWTYPE_CHAT_FUND:
                holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, parent, false));
                break;
            case VIEWTYPE_EVENT_FUND:
                holder = new FundViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_fund, parent, false));
                break;
            case VIEWTYPE_EVENT_ADMIN:
                holder = new EventAdminHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_admin, parent, false), style);
                break;
            case VIEWTYPE_EVENT_EXPERT:
                holder = new EventExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_expert, parent, false), style);
                break;
            case VIEWTYPE_EVENT_LAWYER:
                holder = new EventLawyerHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_lawyer, parent, false), style);
                break;
            case VIEWTYPE_EVENT_SLIM:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_slim, parent, false), style);
                break;
            case VIEWTYPE_EVENT_TITLE:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_title, parent, false), style);
                break;
            case VIEWTYPE_MAP_HORIZOTAL:
                holder = new MapEventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_PEOPLE:
                holder = new EventPeopleHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_people, parent, false), style);
                break;
            case VIEWTYPE_PHOTO:
                holder = new PhotoViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.photo_tile, parent, false));
                break;
            case VIEWTYPE_LIKE:
                holder = new RoomViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_PLAY:
                holder = new RoomPlayerHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_play_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_TRAIN:
                holder = new RoomTrainHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_train_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_WATCH:
                holder = new RoomWatchHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_watch_tile, parent, false));
                break;
            case VIEWTYPE_ROOM_SQUARE:
                holder = new RoomSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                break;
            case VIEWTYPE_ROOM_HORIZOTAL:
                holder = new RoomHorizotalHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_horizotal, parent, false));
                break;
            case VIEWTYPE_COMMENT:
                holder = new NewsViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.activities_list_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_MEMBER:
                holder = new ChatMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_MATCH_RESERVE:
                holder = new MatchReserveHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;
            case VIEWTYPE_MATCH_REPLAY:
                holder = new MatchReplayHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;
            default:
                // do not reuse the holder created for a previous view type
                holder = null;
                // For custom tiles the class name is built from style, not viewType. The two agree
                // because getItemViewType returns style as the type whenever style exceeds 100.
                // For example, package p and style 105 give p.tile.CustomizeTile105.
                if (viewType > 100 && !TextUtils.isEmpty(customizeStylePackage)) {
                    String holderClassName = customizeStylePackage + ".tile.CustomizeTile" + style;
                    holder = CustomizeFactory.createViewHolder(mActivity, holderClassName, parent);
                }
                // Reached for VIEWTYPE_OTHER, for any type without a case, and when
                // CustomizeFactory returns null; the row then shows an empty TextView and ignores
                // its data.
                if (holder == null) {
                    holder = new BaseViewHolder(new TextView(mActivity)) {
                        @Override
                        public void bindData(Entry data) {

                        }

                        @Override
                        public void setTileWidth(int tileWidth) {

                        }
                    };
                }
                break;
        }
        // Each holder gets the current channel, this adapter and the activity once, at creation;
        // binding does not refresh them.
        if (holder != null) {
            holder.setChannel(mEvent);
            holder.setAdapter(this);
            holder.setActivity(mActivity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The width is set before bindData, so the holder already has it while binding.
        holder.setTileWidth(tileWidth);
        Entry entry = shows.get(position);
        holder.bindData(entry);
    }

    @Override
    public int getItemCount() {
        return shows.size();
    }

    /**
     * Maps the entry at a shows position to a view type. Header classes are checked first, so they
     * keep their own types even under a custom style. Every other entry takes style as its type
     * when style exceeds 100.
     */
    @Override
    public int getItemViewType(int position) {
        // Starting value. A KMenuObject matches a branch that sets nothing and keeps this value,
        // so the kMenu header gets VIEWTYPE_CATEGORY.
        int type = VIEWTYPE_CATEGORY;
        Entry entry = shows.get(position);
        if (entry instanceof TopObject) {
            type = VIEWTYPE_TOP;
        } else if (entry instanceof DescriptionObject) {
            type = VIEWTYPE_DESCRIPTION;
        } else if (entry instanceof KMenuObject) {
        } else if (entry instanceof MapObject) {
            type = VIEWTYPE_MAP;
        } else if (entry instanceof FootObject) {
            type = VIEWTYPE_FOOTER;
        } else if (entry instanceof SearchObject) {
            type = VIEWTYPE_SEARCH;
        } else if (entry instanceof Form60Object) {
            type = VIEWTYPE_FORM_60;
        } else if (entry instanceof AdsObject) {
            type = VIEWTYPE_ADS;
        } else if (entry instanceof AutoplayObject) {
            type = VIEWTYPE_AUTOPLAY;
        } else if (entry instanceof EventGroup) {
            type = VIEWTYPE_EVENT_GROUP;
        } else if (style > 100) {// customized tile style
            type = style;
        } else if (entry instanceof Comment) {
            type = VIEWTYPE_COMMENT;
        } else if (entry instanceof Like) {
            // Poker, train and completed-poker rooms pick a tile by style: 40 gives play, 41
            // train, 42 watch, and anything else the plain room tile. Other rooms use the room
            // tiles when the channel's kMenuChannelMenuStyle transfer info is "4": Style "46"
            // gives horizontal and any other value gives square. Otherwise they get the plain room
            // tile.
            Like room = (Like) entry;
            if (room.SubType == Like.SUBTYPE_POKER || room.SubType == Like.SUBTYPE_TRAIN || room.SubType == Like.SUBTYPE_POKER_COMPLETED) {
                if (style == 40) {
                    type = VIEWTYPE_LIKE_PLAY;// like play room
                }else if (style == 41) {
                    type = VIEWTYPE_LIKE_TRAIN;// like train room
                }else if (style == 42) {
                    type = VIEWTYPE_LIKE_WATCH;// like watch room
                }else {
                    type = VIEWTYPE_LIKE;// like category room
                }
            } else if ("4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                if ("46".equals(mEvent.getTransferInfo("Style"))) {
                    type = VIEWTYPE_ROOM_HORIZOTAL; // kmenu room Horizontal
                } else if ("44".equals(mEvent.getTransferInfo("Style"))) {
                    type = VIEWTYPE_ROOM_SQUARE; // kmenu room Square
                } else {
                    type = VIEWTYPE_ROOM_SQUARE; // kmenu room same as square
                }
            } else {
                type = VIEWTYPE_LIKE;
            }
        } else if (entry instanceof Photo) {
            type = VIEWTYPE_PHOTO;
        } else if (entry instanceof Chat) {
            // The first match wins. Order: the trash channel; the verify channels, checked only
            // when verifyId is set; forum and job, by channel or chat type; market and team, by
            // channel only; then the AMA, app and fund chat types; then the style codes; last the
            // broadcast type. So a team channel shows member tiles whatever the style, and a style
            // 21 chat with a "file" extra shows the file tile.
            Chat chat = (Chat) entry;
            if (mEvent.ID == Event.EVENT_TRASH) {
                type = VIEWTYPE_CHAT_TRASH;
            } else if (AppConfiguration.get().verifyId != null && (mEvent.ID.longValue() == AppConfiguration.get().verifyId.longValue() || mEvent.ID.longValue() == AppConfiguration.get().verifyingId.longValue() || mEvent.ID.longValue() == AppConfiguration.get().verifiedId.longValue())) {
                type = VIEWTYPE_CHAT_VERIFY;
            } else if (mEvent.isForum() || chat.Type == Chat.TYPE_FORUM) {
                type = VIEWTYPE_CHAT_AUTO_MOBILES;
            } else if (mEvent.isJob() || chat.Type == Chat.TYPE_JOB) {
                type = VIEWTYPE_CHAT_JOB_BOARD;
            } else if (mEvent.isMarket()) {
                type = VIEWTYPE_MARKET_ITEM;
            } else if (mEvent.isTeam()) {
                type = VIEWTYPE_CHAT_MEMBER;
            } else if (chat.Type == Chat.TYPE_AMA) {
                type = VIEWTYPE_CHAT_AMA;
            } else if (chat.Type == Chat.TYPE_APP) {
                type = VIEWTYPE_CHAT_APPS;
            } else if (chat.Type == Chat.TYPE_FUND) {
                type = VIEWTYPE_CHAT_FUND;
            } else if (style == 1 || style == 6) {
                type = VIEWTYPE_CHAT_SQUARE;
            } else if (style == 2 || style == 3) {
                type = VIEWTYPE_CHAT_SIMPLE;
            } else if (style == 14) {
                type = VIEWTYPE_CHAT_RICH;
            } else if (style == 10) {
                type = VIEWTYPE_CHAT_RED;
            } else if (style == 11) {
                type = VIEWTYPE_CHAT_BRIEF;
            } else if (style == 15) {
                type = VIEWTYPE_CHAT_YK_ITEM_2;
            } else if (style == 17) {
                type = VIEWTYPE_CHAT_YK_ITEM_3;
            } else if (style == 18) {
                type = VIEWTYPE_CHAT_YK_ITEM_4;
            } else if (style == 19) {
                type = VIEWTYPE_CHAT_YK_ITEM_5;
            } else if (style == 21) {
                if (chat.hasExtraInfo("file")) {
                    type = VIEWTYPE_CHAT_FILE;
                } else {
                    type = VIEWTYPE_CHAT_PERISCOPE;
                }
            } else if (style == 33) {
                type = VIEWTYPE_MATCH_RESERVE;
            } else if (style == 34) {
                type = VIEWTYPE_MATCH_REPLAY;
            } else if (chat.Type == Chat.TYPE_BROADCAST) {
                // Broadcasts use the full tile when no zorroDomain is configured; otherwise the
                // "file" extra splits them between the file tile and the periscope tile, as with
                // style 21.
                if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                    type = VIEWTYPE_CHAT_FULL;
                } else {
                    if (chat.hasExtraInfo("file")) {
                        type = VIEWTYPE_CHAT_FILE;
                    } else {
                        type = VIEWTYPE_CHAT_PERISCOPE;
                    }
                }
            } else {
                type = VIEWTYPE_CHAT_NORMAL;
            }
        } else if (entry instanceof Event) {
            // Events with t_lmenu transfer info take the top tile under style 33 or 34 and the
            // full-width horizontal tile under any other style, ahead of the team and style
            // checks. Without it, a team channel gives member tiles, then the style codes pick the
            // layout, and unlisted styles get the default tile. Style 34 therefore means the top
            // tile with t_lmenu but the second horizontal tile without it.
            if (((Event) entry).hasTransferInfo("t_lmenu")) {
                if (style == 33 || style == 34) {
                    type = VIEWTYPE_EVENT_TOP;
                } else {
                    type = VIEWTYPE_EVENT_HORIZOTAL;//L menu
                }
            } else if (mEvent.isTeam()) {
                type = VIEWTYPE_EVENT_MEMBER;
            } else if (style == 1 || style == 17 || style == 15) {
                type = VIEWTYPE_EVENT_SQUARE;
            } else if (style == 2 || style == 20) {
                type = VIEWTYPE_EVENT_OVAL;
            } else if (style == 4) {
                type = VIEWTYPE_EVENT_SLIM;
            } else if (style == 6) {
                type = VIEWTYPE_EVENT_PEOPLE;
            } else if (style == 8) {
                type = VIEWTYPE_EVENT_ADMIN;
            } else if (style == 13) {
                type = VIEWTYPE_EVENT_EXPERT;
            } else if (style == 12) {
                type = VIEWTYPE_EVENT_LAWYER;
            } else if (style == 16) {
                type = VIEWTYPE_EVENT_TITLE;
            } else if (style == 31) {
                type = VIEWTYPE_MAP_HORIZOTAL;
            } else if (style == 28) {
                type = VIEWTYPE_EVENT_FUND;
            } else if (style == 34) {
                type = VIEWTYPE_EVENT_HOR_2;
            } else {
                type = VIEWTYPE_EVENT_DEFAULT;
            }
        } else {
            // Entries of any other class get VIEWTYPE_OTHER, which onCreateViewHolder renders as
            // an empty TextView.
            type = VIEWTYPE_OTHER;
        }
        return type;
    }

    /**
     * Makes header rows and holders marked shouldFullSpan span all columns. This happens only when
     * the item carries staggered grid layout params; under other layout managers nothing changes.
     */
    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        if ((holder instanceof JustViewHolder || holder.shouldFullSpan) && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * Adapter for a sticky header decoration. It reads the same shows list, so its positions match
     * this adapter's; obtain it through getStickyHeaderAdapter.
     */
    private StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> stickyHeaderAdapter =
            new StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>() {

                @Override
                public int getItemCount() {
                    return shows.size();
                }

                // Returns the character code of the uppercased first letter of t_Spell, for rooms
                // and for events with a positive id, and -1 for everything else. For example,
                // "apple" gives 'A', which is 65. Consecutive rows with the same id share one
                // header.
                @Override
                public long getHeaderId(int position) {
                    long id = -1;
                    Entry entry = shows.get(position);
                    if (entry instanceof Like) {
                        Like room = (Like) entry;
                        if (!TextUtils.isEmpty(room.t_Spell)) {
                            id = room.t_Spell.toUpperCase().charAt(0);
                        }
                    } else if (entry instanceof Event && entry.getId() > 0) {
                        Event event = (Event) entry;
                        if (!TextUtils.isEmpty(event.t_Spell)) {
                            id = event.t_Spell.toUpperCase().charAt(0);
                        }
                    }
                    return id;
                }

                // Inflates first_letter_header_view. onBindHeaderViewHolder casts the root of that
                // view to TextView, so the layout's root must be a TextView.
                @Override
                public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
                    return new RecyclerView.ViewHolder(view) {
                    };
                }

                // Writes the same letter that getHeaderId derived; rows without t_Spell leave the
                // text as it was.
                @Override
                public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
                    TextView textView = (TextView) holder.itemView;
                    Entry entry = shows.get(position);
                    if (entry instanceof Like) {
                        Like room = (Like) entry;
                        if (!TextUtils.isEmpty(room.t_Spell)) {
                            textView.setText(String.valueOf(room.t_Spell.toUpperCase().charAt(0)));
                        }
                    } else if (entry instanceof Event) {
                        Event event = (Event) entry;
                        if (!TextUtils.isEmpty(event.t_Spell)) {
                            textView.setText(String.valueOf(event.t_Spell.toUpperCase().charAt(0)));
                        }
                    }
                }
            };

    public StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> getStickyHeaderAdapter() {
        return stickyHeaderAdapter;
    }

    /**
     * Removes the first chat in shows whose id equals item's id, then the first such chat in list.
     * Only chats are matched, so any other kind of item removes nothing, and a chat item must have
     * a non-null id. Only the removal from shows notifies the RecyclerView.
     */
    public void deleteItem(Entry item) {
        if (shows != null) {
            Iterator<Entry> iterator = shows.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (item instanceof Chat && entry instanceof Chat && entry.getId() != null && item.getId().longValue() == entry.getId().longValue()) {
                    iterator.remove();
                    notifyDataSetChanged();
                    break;
                }
            }
        }
        if (list != null) {
            Iterator<Entry> iterator = list.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (item instanceof Chat && entry instanceof Chat && entry.getId() != null && item.getId().longValue() == entry.getId().longValue()) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
