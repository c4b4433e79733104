/*
 * Shows the question-and-answer screen for one event and account. refresh makes three chained
 * asynchronous calls: it loads the event, then the account profile, then runs the event's command
 * to fetch chats for a staggered grid. Scrolling to the end pages in more chats through loadMore.
 * Bus subscribers handle the ask tile's submit and set-point events, and a question is paid for
 * through PayProxy when the profile sets a price before ChatProxy posts it. The activity registers
 * with the bus in onCreate and unregisters in onDestroy.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AmaActivity extends DefaultActivity {
    /**
     * The event loaded by refresh. Its ID and its "iCMD" transfer info decide the command used to
     * list chats.
     */
    private Event amaEvent;
    /**
     * Profile of accountId, set only after the profile request succeeds. m_PointsAMA (CNY) and
     * m_CashPointsAMA (USD) are prices in hundredths, and the bus handlers read them directly.
     */
    private Event profile;

    /**
     * Both come from intent extras and default to 0 when absent.
     */
    private Long eventId;
    private Long accountId;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private AmaListAdapter listAdapter;

    private StaggeredGridLayoutManager mLayoutManager;

    private ActionBar actionBar;

    /**
     * Request codes matched in onActivityResult: 21 handles the point-setting result and 22 is
     * passed on to the active PayProxy.
     */
    private final int RESQUST_SET_POINT = 21;
    private final int RESQUST_SERVICE_CALLBACL = 22;
    /**
     * The last GoSetPointEvent received. It is kept so onActivityResult knows whether a returned
     * result holds prices or a diamond amount.
     */
    private GoSetPointEvent goSetPointEvent;
    /**
     * Diamond amount sent as "cashpoints" with every question and passed to setDiamond. It starts
     * at 100, the same figure the ask tile shows before any change.
     */
    private int cashPoints = 100;

    /**
     * Built by refresh and reused by loadMore, so paging depends on a refresh that has reached the
     * profile step.
     */
    private String cmd;

    /**
     * Created lazily in goPay and destroyed in its callback, so it is non-null only while a
     * payment is in progress.
     */
    private PayProxy mPayProxy;

    /**
     * Holds the question text across the asynchronous payment so the pay callback can still submit
     * it.
     */
    private String tempQuestionTitle;

    /**
     * Guards paging. It is true while a page request is pending and stays true after an empty
     * page, which stops further requests until a refresh clears it.
     */
    private boolean isLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ama);
        // The extras are read as primitive longs, so a missing key gives 0.
        eventId = getIntent().getLongExtra("EVENTID", 0);
        accountId = getIntent().getLongExtra("ACCOUNTID", 0);

        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.ama));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.drag_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        listView = (RecyclerView) findViewById(R.id.list_view);

        listAdapter = new AmaListAdapter(this);

        int orientation = getResources().getConfiguration().orientation;
        // Two columns in landscape, one otherwise. Each tile is the screen width divided by that
        // count, so a 1080-pixel-wide landscape screen gives 540-pixel tiles.
        int spanCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this) / spanCount);

        mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A staggered grid reports one last-visible position per span, and the largest one
                // is how far the list has been scrolled.
                int[] lastVisibleItems = mLayoutManager.findLastVisibleItemPositions(new int[mLayoutManager.getSpanCount()]);
                int lastVisibleItem = findMax(lastVisibleItems);

                int itemCount = mLayoutManager.getItemCount();
                // Loads more only when the last item is visible, the user is scrolling down and no
                // page is pending. For example, 20 items with last positions {18, 19} gives 19 >=
                // 19, so loadMore runs.
                if (lastVisibleItem >= itemCount - 1 && dy > 0 && !isLoadMore) {
                    loadMore();
                }
            }

            private int findMax(int[] lastPositions) {
                // The array has one slot per span and the span count is at least 1, so index 0
                // always exists.
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });
        // The first load passes keepCache false to getProfile, while pull-to-refresh passes true.
        // Bus registration here is paired with the unregister in onDestroy.
        refresh(false);
        EventBus.getBus().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes columns and tile width the same way onCreate does, then rebinds every tile so
        // the new width takes effect.
        int spanCount = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        mLayoutManager.setSpanCount(spanCount);
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this) / mLayoutManager.getSpanCount());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh(final boolean keepCache) {
        // Each step starts the next only when its ret is 1, the success value used throughout. Any
        // failure ends the spinner through stopRefreshLayout. UI changes are posted with
        // runOnUiThread.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    amaEvent = event;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setActionBarTitle(amaEvent.DeviceName);
                        }
                    });

                    UserProxy.getInstance().getProfile(accountId, keepCache, new EventCallback() {
                        @Override
                        public void callback(Event user) {
                            if (ret == 1 && user != null) {
                                profile = user;
                                // For the EVENT_AMA event the profile's AccountID is appended to
                                // the command. For example, a command "abc" and account 42 give
                                // "abc42".
                                cmd = amaEvent.getTransferInfo("iCMD");

                                if(amaEvent.ID==Event.EVENT_AMA){
                                    cmd += profile.AccountID;
                                }

                                EventProxy.getInstance().command(amaEvent.ID, cmd, null, null, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            final List<Entry> entryList = new ArrayList<>();
                                            // For AMA events the list starts with the same profile
                                            // object twice, ahead of the chats returned by the
                                            // command.
                                            if(amaEvent.ID==Event.EVENT_AMA){
                                                entryList.add(profile);
                                                entryList.add(profile);
                                            }
                                           entryList.addAll(chats);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listAdapter.setDataList(entryList);
                                                    // Cleared so that scrolling can page again after a
                                                    // refresh, even if an earlier page came back empty.
                                                    isLoadMore = false;
                                                }
                                            });
                                        }
                                        // Runs whether or not the command succeeded, so the
                                        // spinner always stops.
                                        stopRefreshLayout();
                                    }
                                });
                            } else {
                                stopRefreshLayout();
                            }
                        }
                    });
                }else{
                    stopRefreshLayout();
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from network callbacks.
     */
    private void stopRefreshLayout(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadMore() {
        // Set before the request so more scroll events cannot start a second page request.
        isLoadMore = true;
        // Pages by eventId with the saved cmd, using the adapter's last item time and next page as
        // the cursor.
        EventProxy.getInstance().command(eventId, cmd, null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), new CommandCallback() {
            @Override
            public void callback() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            List<Entry> entries = getAll();
                            // A non-empty page is appended and paging stays open. An empty page
                            // leaves the flag set, which marks the end of the list. A failed
                            // request clears the flag so the next scroll retries.
                            if (entries.size() > 0) {
                                listAdapter.appendDataList(entries);
                                isLoadMore = false;
                            } else {
                                isLoadMore = true;
                            }
                        } else {
                            isLoadMore = false;
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenGoSetPoint(GoSetPointEvent ev) {
        goSetPointEvent = ev;
        if (ev.type == GoSetPointEvent.TYPE_CASH) {
            AmaSetPointActivity.setCash(this, profile.m_PointsAMA, profile.m_CashPointsAMA);
        } else {
            AmaSetPointActivity.setDiamond(this, cashPoints);
        }
    }

    @Subscribe
    public void whenSubmitQuestion(SubmitQuestionEvent ev) {
        tempQuestionTitle = ev.question;
        if (profile.m_PointsAMA > 0 && profile.m_CashPointsAMA > 0) {
            PayProxy payProxy = new PayProxy();
            if (!payProxy.beInstalled(1, this)) {
                goPay(0, profile.m_CashPointsAMA, "USD");
            } else {
                final CharSequence[] items = {"PayPal", getString(R.string.wechat)};
                new AlertDialog.Builder(this)
                        .setTitle("Choose appreicate method")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Maps the dialog row to a plugin id and picks the matching price
                                // and currency: row 0 is PayPal in USD and row 1 is WeChat in CNY.
                                int[] plugins = {0, 1};
                                goPay(plugins[item], (item == 0) ? profile.m_CashPointsAMA : profile.m_PointsAMA, (item == 0) ? "USD" : "CNY");
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Only closes the dialog, so no payment is made and the question is
                            // not sent.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        } else if (profile.m_PointsAMA > 0) {
            PayProxy payProxy = new PayProxy();
            if (payProxy.beInstalled(1, this)) {
                goPay(1, profile.m_PointsAMA, "CNY");
            } else {
                Toast.makeText(this, "Wechat not be installed", Toast.LENGTH_SHORT).show();
            }
        } else if (profile.m_CashPointsAMA > 0) {
            goPay(0, profile.m_CashPointsAMA, "USD");
        } else {
            //免费提问
            submitQuestion(-1, tempQuestionTitle, null);
        }
    }

    /**
     * plugin is 0 or 1 after a payment and -1 for a free question. bundle is null only in the -1
     * case, which reads nothing from it.
     */
    private void submitQuestion(int plugin, String questionTitle, Bundle bundle) {
        // A progress dialog that cannot be cancelled stays up until the chat call returns.
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("type", 16));
        paras.add(new NameValue("to", profile.getAccountId()));
        paras.add(new NameValue("message", questionTitle));
        paras.add(new NameValue("cashpoints", cashPoints));

        String extraInfo = "";
        // Attaches the price and the payment ids from the pay result. For example, a CNY price of
        // 500 with trade id A and prepay id B gives "#askcncents=500 #wxtradeno=A #wxprepayid=B".
        // A free question sends an empty string.
        if (plugin == 1) {
            extraInfo = "#askcncents=" + profile.m_PointsAMA
                    + " #wxtradeno=" + bundle.getString("out_trade_id")
                    + " #wxprepayid=" + bundle.getString("prepay_id");
        } else if (plugin == 0) {
            extraInfo = "#askuscents=" + profile.m_CashPointsAMA + " #ppinvoice=" + bundle.getString("paypal_order_id");
        }

        paras.add(new NameValue("extrainfo", extraInfo));
        ChatProxy.getInstance().chatApi(16L, null, paras, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // A successful post reloads the list with keepCache true. The progress dialog is
                // dismissed either way.
                if (ret == 1 && chat != null) {
                    refresh(true);
                }
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * fee is in hundredths, so 250 becomes an amount of 2.5 in the given currency. The order id is
     * the account id, an underscore and the current milliseconds, for example "42_<millis>".
     */
    private void goPay(final int plugin, float fee, String curency) {
        if (mPayProxy == null) {
            mPayProxy = new PayProxy();
        }
        PayEntry payEntry = new PayEntry();
        payEntry.description = getString(R.string.app_name) + " appreicate";
        payEntry.amount = fee / 100.0f;
        payEntry.orderID = "" + AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.currency = curency;
        payEntry.productID = "temporder";
        mPayProxy.pay(plugin, this, payEntry, new PayCallback() {
            @Override
            public void payCallback(int res, String msg, Bundle bundle) {
                // A successful payment submits the saved question with the pay result bundle.
                // Otherwise the plugin's message is shown.
                if (res == 1) {
                    submitQuestion(plugin, tempQuestionTitle, bundle);
                } else {
                    Toast.makeText(AmaActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                // The proxy is destroyed after every outcome, so the next payment creates a new
                // one.
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESQUST_SET_POINT) {
                // Reads the type from the saved event, which whenGoSetPoint must have set before
                // the point screen returned.
                if (goSetPointEvent.type == GoSetPointEvent.TYPE_CASH) {
                    int cny = data.getIntExtra("cny", 0);
                    int usd = data.getIntExtra("usd", 0);

                    // The new prices go into the local profile right away, before the server
                    // update is sent as "pama" and "cpama".
                    profile.m_PointsAMA = cny;
                    profile.m_CashPointsAMA = usd;

                    List<NameValue> paras = NameValue.list();
                    paras.add(new NameValue("pama", cny));
                    paras.add(new NameValue("cpama", usd));
                    UserProxy.getInstance().updateProfile(paras, new BaseCallback() {

                        @Override
                        public void callback() {
                            if (ret == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After the server accepts the change, the set tile is
                                        // rebound to show the new prices and the cached profile
                                        // for this account is dropped.
                                        if (listAdapter != null && listAdapter.setTile != null) {
                                            listAdapter.setTile.bindData(profile);

                                            UserProxy.getInstance().removeProfileCache(profile.AccountID);
                                        }

                                    }
                                });
                            }
                        }
                    });

                } else {
                    // The new diamond amount is used for later questions and shown on the ask
                    // tile.
                    cashPoints = data.getIntExtra("amount", 0);
                    if (listAdapter != null && listAdapter.askTile != null) {
                        listAdapter.askTile.setPoint2(cashPoints);
                    }
                }
            } else if (requestCode == RESQUST_SERVICE_CALLBACL) {
                // Results for code 22 reach the pay plugin only while a payment is in progress.
                if (mPayProxy != null) {
                    mPayProxy.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown so the bus stops delivering events to this activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts the screen with the two extras under the keys that onCreate reads.
     */
    public static void goActivity(Context content, Long eventId, Long accountId) {
        Intent intent = new Intent(content, AmaActivity.class);
        intent.putExtra("EVENTID", eventId);
        intent.putExtra("ACCOUNTID", accountId);
        content.startActivity(intent);
    }
}
