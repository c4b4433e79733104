/*
 * Shows a chat post's stored fields in a form and sends the edits back to the server. onCreate
 * binds the views and uses the readOnly extra to decide whether the file URL, page URL, CDN URL,
 * duration and extra-info rows are shown. loadData then reads the post from a local ChatMessage
 * row or, failing that, a chat-type Item row, and parses its JSON content into chat. The finish
 * menu action posts the form through ChatProxy, while a picked photo is uploaded with TransferMgr
 * and only its URL is posted. On success either path writes the returned Chat back into its local
 * row, posts a ChatChangedEvent and closes.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Item;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;

public class EditChatActivity extends DefaultActivity implements View.OnClickListener {
    private static final String TAG = "EditChatActivity";
    /**
     * Set from the readOnly extra. When true, the extra rows are shown and the finish action is
     * left out of the menu, so the form cannot be submitted from the menu.
     */
    private boolean readOnly = false;
    private ProgressDialog progress;
    private ActionBar actionBar;
    /**
     * Parsed from the JSON content of chatMessage or item in loadData, and read by every later
     * step, which expects it to be non-null.
     */
    private Chat chat;
    private Item item;
    /**
     * loadData sets at most one of chatMessage and item: chatMessage when a ChatMessage row has
     * the id, otherwise item. saveToLocal writes back to whichever one is set.
     */
    private ChatMessage chatMessage;
    private LinearLayout adContainer;
    private AdsProxy adsProxy;
    private TextView headBar;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText linkEditBox;
    private TextView locationEditView;
    private TextView addressEditView;
    private EditText cashPointEditBox;
    private View shopurlTitleBar;
    private EditText shopUrlEditBox;


    private View selectPhotoView;

    private EditText fileUrlEditBox;
    private EditText pageUrlEditBox;
    private EditText cdnUrlEditBox;
    private EditText durationEditBox;
    private EditText extraInfoEditBox;
    private CheckBox privateCheckBox;

    private Map<String, String> exMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.edit));
        setContentView(R.layout.activity_edit_chat);
        this.actionBar = getSupportActionBar();
        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        headBar = (TextView) findViewById(R.id.header_bar);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        linkEditBox = (EditText) findViewById(R.id.link_edit_box);
        cashPointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
        shopurlTitleBar = findViewById(R.id.shopurl_title_bar);
        this.shopUrlEditBox = (EditText) findViewById(R.id.shopurl_edit_box);

        locationEditView = (TextView) findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(this);
        addressEditView = (TextView) findViewById(R.id.address_edit_view);
        addressEditView.setOnClickListener(this);

        selectPhotoView = findViewById(R.id.select_photo_view);
        selectPhotoView.setOnClickListener(this);

        fileUrlEditBox = (EditText) findViewById(R.id.fileurl_edit_box);
        pageUrlEditBox = (EditText) findViewById(R.id.pageurl_edit_box);

        cdnUrlEditBox = (EditText) findViewById(R.id.cdnurl_edit_box);

        durationEditBox = (EditText) findViewById(R.id.duration_edit_box);
        extraInfoEditBox = (EditText) findViewById(R.id.extrainfo_edit_box);
        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);
        this.readOnly = getIntent().getBooleanExtra("readOnly", false);
        // Each box is hidden or shown through its parent view, so its label row goes with it; only
        // the editable mode also hides the separators.
        if (readOnly) {
            ((View) this.fileUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) this.pageUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) this.cdnUrlEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) this.durationEditBox.getParent()).setVisibility(View.VISIBLE);
            ((View) this.extraInfoEditBox.getParent()).setVisibility(View.VISIBLE);
            setActionBarTitle(getString(R.string.edit));
        } else {
            findViewById(R.id.fileurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.pageurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.cdnurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.duration_seperator).setVisibility(View.GONE);
            findViewById(R.id.extrainfo_seperator).setVisibility(View.GONE);
            ((View) this.fileUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) this.pageUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) this.cdnUrlEditBox.getParent()).setVisibility(View.GONE);
            ((View) this.durationEditBox.getParent()).setVisibility(View.GONE);
            ((View) this.extraInfoEditBox.getParent()).setVisibility(View.GONE);
        }
        // Must run after every findViewById call above, because it writes straight into those
        // views.
        loadData();

        adsProxy = new AdsProxy();
        adsProxy.insertAds(this, adContainer, 0);
    }

    private void loadData() {
        // Defaults to 0 when the extra is absent; both launchers always put it.
        Long itemId = getIntent().getLongExtra("itemId", 0L);

        // The ChatMessage table is tried first. The Item table is searched only when that finds
        // nothing, and only among chat-type items, so the id must match a row in one of the two.
        chatMessage = new Select().from(ChatMessage.class).where("id=?", itemId).executeSingle();
        if (chatMessage != null) {
            chat = new Gson().fromJson(chatMessage.content, Chat.class);
        } else {
            item = new Select().from(Item.class).where("id=? and type=?", itemId, Integer.valueOf(Item.ITEM_TYPE_CHAT)).executeSingle();
            chat = new Gson().fromJson(item.content, Chat.class);
        }

        titleEditBox.setText(chat.Title);
        contentEditBox.setText(chat.Message);
        linkEditBox.setText(chat.PageUrl);
        // Shown as "lat,log,radius", for example 31.2,121.5,500. The same text is sent back
        // unchanged as geocode on save.
        locationEditView.setText(chat.Lat + "," + chat.Log + "," + chat.Radius);
        addressEditView.setText(chat.Address);
        // Concatenation with the empty string turns the number into text, so 0 is displayed as "0"
        // rather than left blank.
        cashPointEditBox.setText("" + chat.CashPoints);
        headBar.setText(getString(R.string.chat_edit_base) + " #" + chat.ID.toString());
        // A negative AccountID marks the post as private. On save, the checked box maps to pf "11"
        // and an unchecked one to "12".
        privateCheckBox.setChecked(chat.AccountID < 0);

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            fileUrlEditBox.setText(chat.FileUrl);
        }

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            pageUrlEditBox.setText(chat.PageUrl);
        }


        // The CDN box shows the signed form of PageUrl, not the raw value shown in the page URL
        // box.
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            cdnUrlEditBox.setText(TransferMgr.signUrl(chat.PageUrl));
        }

        // The duration box is filled from PhotoID. Like the file, page and CDN boxes, it is only
        // displayed and is never read on save.
        durationEditBox.setText("" + chat.PhotoID);

        if (!TextUtils.isEmpty(chat.ExtraInfo)) {
            extraInfoEditBox.setText(chat.ExtraInfo);
        }

        // exMap holds every parsed extra-info entry, so other keys survive a save. Shop URL
        // editing is offered only while the configured expiry time is still in the future;
        // otherwise the shop URL box is hidden and the stored shopurl is kept as it is.
        exMap = chat.parseExtraInfo();
        if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
            String shopUrl = chat.getExtraInfo("shopurl");
            if (!TextUtils.isEmpty(shopUrl)) {
                this.shopUrlEditBox.setText(shopUrl);
            }
            this.shopUrlEditBox.setVisibility(View.VISIBLE);
            this.shopurlTitleBar.setVisibility(View.VISIBLE);
        } else {
            this.shopUrlEditBox.setVisibility(View.GONE);
            this.shopurlTitleBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu1) {
        // Only the editable mode gets the finish action that triggers the save in
        // onOptionsItemSelected.
        if (!readOnly) {
            getMenuInflater().inflate(R.menu.menu_action_finish, menu1);
        }
        return super.onPrepareOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int menuItemId = menuitem.getItemId();
        // The home button closes the screen without sending anything.
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.action_finish) {
            // The dialog stays up until a callback branch dismisses it.
            showProgress();
            // The shopurl entry is set or removed before exMap is serialised. An empty box drops
            // the key entirely, but only while the box is shown.
            if (!TextUtils.isEmpty(shopUrlEditBox.getText().toString())) {
                exMap.put("shopurl", shopUrlEditBox.getText().toString());
            } else if (shopUrlEditBox.getVisibility() == View.VISIBLE) {
                exMap.remove("shopurl");
            }
            StringBuffer extraInfo = new StringBuffer();
            for (String key : exMap.keySet()) {
                String value = exMap.get(key);
                if (!TextUtils.isEmpty(value)) {
                    extraInfo.append("#" + key + "=" + value);
                } else {
                    extraInfo.append("#" + key);
                }
                extraInfo.append(" ");
            }


            List<NameValue> params = NameValue.list();
            params.add(new NameValue("title", titleEditBox.getText().toString()));
            params.add(new NameValue("message", contentEditBox.getText().toString()));
            // pageurl is taken from linkEditBox; the separate page URL box is not sent.
            params.add(new NameValue("pageurl", linkEditBox.getText().toString()));
            params.add(new NameValue("geocode", locationEditView.getText().toString()));
            params.add(new NameValue("address", addressEditView.getText().toString()));
            params.add(new NameValue("cashpoints", cashPointEditBox.getText().toString()));
            params.add(new NameValue("extrainfo", extraInfo));
            // "11" stands for a checked private box and "12" for an unchecked one, matching the
            // AccountID < 0 test used when loading.
            params.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
            // chat.ID selects the post to update. UI work from the callback is posted with
            // runOnUiThread.
            ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                @Override
                public void callback(final Chat c, List<Comment> comments) {
                    // ret equal to 1 counts as success. The local row is rewritten with the
                    // server's returned Chat before the UI is touched.
                    if (ret == 1) {
                        saveToLocal(c);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                // Listeners get the updated Chat through the event bus before this
                                // screen closes.
                                EventBus.getBus().post(new ChatChangedEvent(0, c));
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                // On failure the screen stays open with the form as typed, so the
                                // user can try again.
                                Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
        // The superclass handler runs for every item, whatever branch was taken.
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only request code 2 is handled. Its result carries a "photos" string array, and
                // only the first path is uploaded.
                case 2:
                    String[] pathes = data.getStringArrayExtra("photos");
                    // An empty array does nothing and shows no progress dialog.
                    if (pathes.length > 0) {
                        showProgress();
                        final String path = pathes[0];
                        // ItemActivity.instance serves as the transfer context and, in the
                        // callbacks, as the thread poster, so it must be non-null here.
                        TransferMgr transferMgr = new TransferMgr(ItemActivity.instance);
                        new File(path);
                        String key;
                        // Broadcast chats and m3u8 page URLs go under "flash/", others under
                        // "file/". For example, following id 7, chat ID 42 and a clock ending in
                        // 123456 give "file/7/sc42-3456.jpg", since 123456 % 10000 = 3456.
                        if (chat.Type == Chat.TYPE_BROADCAST || (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8"))) {
                            key = "flash/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        } else {
                            key = "file/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        }
                        transferMgr.upload(key, path, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, String path, final String key) {
                                // The local file at the uploaded path is deleted once the upload
                                // succeeds.
                                File tmpFile = new File(path);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                                String url = "http://";
                                if (key.startsWith("file")) {
                                    url += TransferConfig.get().getS3Bucket() + "/" + key;
                                } else {
                                    url += TransferConfig.get().getS3Domain() + "/" + key;
                                }
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("fileurl", url));
                                // With no chat loaded there is nothing to attach the URL to, so
                                // the dialog is closed and nothing is sent.
                                if(chat == null){
                                    dismissProgress();
                                    return;
                                }
                                // Only fileurl is sent here, so other unsaved edits in the form
                                // are not included in this request.
                                ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat c, List<Comment> comments) {
                                        ItemActivity.instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                // ret equal to 1 counts as success; otherwise a
                                                // snackbar is shown and the screen stays open.
                                                if (ret == 1) {
                                                    saveToLocal(c);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getBus().post(new ChatChangedEvent(0, c));
                                                            finish();
                                                        }
                                                    });
                                                } else {
                                                    Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Long id) {
                                ItemActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Upload failure sends nothing to the chat API and leaves
                                        // the form open.
                                        Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                                        dismissProgress();
                                    }
                                });
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the Chat as JSON into whichever row loadData found, chatMessage taking priority. With
     * neither set, nothing is saved.
     */
    private void saveToLocal(Chat chat) {
        if (chatMessage != null) {
            chatMessage.content = new Gson().toJson(chat);
            chatMessage.save();
        } else if (item != null) {
            item.content = new Gson().toJson(chat);
            item.save();
        }
    }

    private void showProgress() {
        // The dialog is indeterminate and not cancelable. Each call replaces the stored reference,
        // so dismissProgress only reaches the latest dialog.
        progress = ProgressDialog.show(this, "", getString(R.string.please_wait), false, false);
    }

    private void dismissProgress() {
        // Does nothing when no dialog has been shown or the dialog is already closed.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the photo picker; its result comes back through onActivityResult.
            case R.id.select_photo_view:
                PickPhotoActivity.pickPhoto(this, 1);
                break;
            // Location and address views register this listener, but taps on them have no action.
            case R.id.location_edit_view:
                break;
            case R.id.address_edit_view:
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // adsProxy is null if onCreate ended before creating it.
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens the screen in editable mode for the given id.
     */
    public static void goActivity(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with the readOnly extra set, which reveals the extra rows and leaves out
     * the finish action.
     */
    public static void goActivityReadOnly(Context context, Long itemId) {
        Intent intent = new Intent(context, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("readOnly", true);
        context.startActivity(intent);
    }
}
