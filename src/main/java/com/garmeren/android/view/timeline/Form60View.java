/*
 * Builds and drives a form that posts a photo entry with a title, message and map location to an
 * event's chat. getContentView inflates the views once and wires the photo, map and submit
 * buttons. The picked photo path and pinned location arrive through setPhotoPath and setLocation,
 * which need those views to exist, and setEvent must supply the event before a submit. Submitting
 * first uploads the photo under a generated key and turns that key into a URL, then posts all
 * fields with type 60 through ChatProxy. When ret is 1 it announces the new room on the EventBus
 * and clears the form.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import java.io.File;
import java.util.List;

public class Form60View {

    private static final String TAG = "Form60";
    private View contentView;
    private EditText questionBox;
    private EditText titleBox;
    private ImageView pickPhotoBtn, pinMapBtn;
    private View submitBtn;
    private Event mEvent;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    /**
     * photoPath is the local file the user picked; photoUrl is set only after a successful upload
     * and cleared by reset, so a non-empty photoUrl lets the next submit skip uploading.
     */
    private String photoPath,photoUrl;

    private String address;
    /**
     * Boxed so reset can clear them to null; submit joins them into the geocode, where a null
     * value prints as the text null.
     */
    private Double lat,lng;

    public Form60View(Activity act) {
        mActivity = act;
    }

    public View getContentView() {
        // Views are inflated and listeners attached only on the first call, and later calls return
        // the same view. setLocation, setPhotoPath and reset rely on the button fields assigned
        // here.
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.timeline_form_60, null, false);
            titleBox = (EditText) contentView.findViewById(R.id.form_title_box);
            questionBox = (EditText) contentView.findViewById(R.id.form_message_box);
            pickPhotoBtn = (ImageView) contentView.findViewById(R.id.pick_form_photo_btn);
            pickPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PickPhotoActivity.pickPhoto(mActivity,46,1);
                }
            });
            pinMapBtn = (ImageView) contentView.findViewById(R.id.pin_form_map_btn);
            pinMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PinMapActivity.pinMap(mActivity,47);
                }
            });
            submitBtn = contentView.findViewById(R.id.form_submit_btn);
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No photo shows a toast. A photo without an uploaded URL is uploaded first,
                    // and upload calls submit once that succeeds. A photo that is already
                    // uploaded, for example after a failed post, goes straight to submit.
                    if(TextUtils.isEmpty(photoPath)){
                        Toast.makeText(mActivity,"Please pick a photo.",Toast.LENGTH_SHORT).show();
                    }
                    else if(TextUtils.isEmpty(photoUrl)){
                        upload();
                    } else {
                        submit();
                    }

                }
            });
        }
        return contentView;
    }

    private void upload() {
        // The dialog stays up through the upload and the submit it leads into, because
        // showProgress does nothing while a dialog exists.
        showProgress();
        // The key joins the event ID, account ID and current milliseconds; for example, event 12,
        // account 34 and time 5000 give flash/12/sc34-5000.jpg. mEvent must already be set through
        // setEvent.
        final String key = "flash/" + mEvent.ID + "/sc" + AppConfiguration.get().ACCOUNT_ID + "-" + System.currentTimeMillis() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.upload(key, photoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // Deletes the uploaded local file at the reported path. photoPath keeps its value,
                // but photoUrl is now set, so a retry goes to submit and does not read the file.
                File tmpFile = new File(path);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // The public URL is the S3 domain from TransferConfig followed by the upload key.
                photoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                submit();
            }

            @Override
            public void onFailure(Long id) {
                // A failure only closes the dialog; photoUrl stays empty, so the next tap uploads
                // again.
                hideProgress();
            }
        });
    }

    private void submit() {
        showProgress();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("fileurl", photoUrl));
        params.add(new NameValue("title", titleBox.getText().toString()));
        params.add(new NameValue("message", questionBox.getText().toString()));
        // Sent as the text lat,lng.
        params.add(new NameValue("geocode", lat + "," + lng));
        params.add(new NameValue("type", 60));
        params.add(new NameValue("address", address));
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Switched to the UI thread because it touches the dialog and the form's views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only ret 1 counts as success: a NewRoomEvent for this event is posted
                        // and the form is cleared. Otherwise the input stays for another try. The
                        // dialog closes in both cases.
                        if (ret == 1) {
                            EventBus.getBus().post(new NewRoomEvent(mEvent.ID));
                            reset();
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    private void showProgress() {
        // This guard stops a second dialog from opening when upload leads into submit.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Setting the field to null lets the next showProgress create a new dialog.
            progressDialog = null;
        }
    }

    public void setEvent(Event ev) {
        this.mEvent = ev;
    }

    /**
     * Requires getContentView to have run, since it restyles pinMapBtn. The filled blue background
     * marks a location as chosen until reset.
     */
    public void setLocation(Double lat, Double lng, String address){
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        pinMapBtn.setColorFilter(-1);
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    /**
     * Like setLocation, it needs the inflated views. The filled background stays on pickPhotoBtn
     * until reset.
     */
    public void setPhotoPath(String photoPath){
        this.photoPath = photoPath;
        pickPhotoBtn.setColorFilter(-1);
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    /**
     * Clears location, photo and uploaded URL, so the next submit needs a new photo and upload. It
     * also empties both text boxes and restores the bordered, blue-tinted look of both buttons.
     */
    public void reset(){
        lat = null;
        lng = null;
        address = null;
        photoPath = null;
        photoUrl = null;
        titleBox.setText("");
        questionBox.setText("");
        pickPhotoBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);
        pinMapBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);
    }
}
