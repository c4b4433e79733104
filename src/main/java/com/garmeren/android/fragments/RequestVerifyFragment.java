/*
 * Collects a verification request form (job, name, ID number, two licence numbers, phone and an
 * optional photo) and submits it as a type 20 chat under the configured verifyId. Done checks name
 * and ID, then submit sends the fields packed into one extrainfo string. On success, if a photo
 * was picked, upload stores it under a key built from the returned chat's ID and attaches its URL
 * to that chat with a second chatApi call. The picked path lives in photoView's tag, which
 * onActivityResult sets, and that tag decides whether upload runs.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class RequestVerifyFragment extends Fragment {
    private TextView baseInfoView;
    private TextView jobView;
    private EditText nameView;
    private EditText identityView;
    private EditText lawyerView;
    private EditText licenseView;
    private EditText phoneView;
    private ImageView photoView;

    /**
     * Fixed labels for the job dialog. The chosen label is copied into jobView as text and later
     * sent in both extrainfo and the title.
     */
    private static final String[] JOBS = {"律师", "实习律师", "其他"};

    public static RequestVerifyFragment newInstance() {
        return new RequestVerifyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the done item that triggers validation and submission.
        setHasOptionsMenu(true);

        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.apply_verify));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_request_verify, container, false);
        baseInfoView = (TextView) contentView.findViewById(R.id.base_info_view);
        jobView = (TextView) contentView.findViewById(R.id.job_select_btn);
        nameView = (EditText) contentView.findViewById(R.id.name_edit_box);
        identityView = (EditText) contentView.findViewById(R.id.identity_edit_box);
        lawyerView = (EditText) contentView.findViewById(R.id.lawyer_edit_box);
        licenseView = (EditText) contentView.findViewById(R.id.license_edit_box);
        phoneView = (EditText) contentView.findViewById(R.id.phone_edit_box);

        photoView = (ImageView) contentView.findViewById(R.id.photo_select_btn);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked photo comes back through onActivityResult.
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        jobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an item sets the job text. The positive button is labelled cancel and
                // only dismisses, leaving the previous job unchanged.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.job)
                        .setItems(JOBS, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                jobView.setText(JOBS[which]);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (menuItemId == R.id.action_done) {
            // Only name and ID number are required; the other fields may be empty. If a check
            // fails, a toast appears and nothing is sent.
            if (TextUtils.isEmpty(nameView.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_name_not_null, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            if (TextUtils.isEmpty(identityView.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_identity_not_null, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The key has the form file/<verifyId>/sc<chatId>-<ms>.jpg, where ms is the current time in
     * milliseconds modulo 1000. For example, chat 42 at a time ending in 1234 ms gives
     * sc42-234.jpg.
     */
    private void upload(final Long chatId) {
        TransferMgr transferMgr = new TransferMgr(getContext());
        String key = "file/" + AppConfiguration.get().verifyId
                + "/sc" + chatId + "-" + System.currentTimeMillis() % 1000 + ".jpg";

        // The tag holds the local path set in onActivityResult; calling toString on a null tag
        // would throw, so submit checks the tag before calling upload.
        transferMgr.upload(key, photoView.getTag().toString(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String filePath, String key) {
                // After a successful upload, the local file at filePath is deleted if it still
                // exists.
                File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // The public URL is the bucket name plus the key. It is sent as fileurl with a
                // null first argument and the new chat's ID as the second, the reverse of the call
                // in submit.
                String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("fileurl", url));
                ChatProxy.getInstance().chatApi(null, chatId, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {

                    }
                });
            }

            @Override
            public void onFailure(Long id) {

            }
        });
    }

    /**
     * The progress dialog cannot be cancelled and stays up until the chatApi callback dismisses it
     * on the UI thread.
     */
    private void submit() {
        final ProgressDialog progress = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);
        progress.show();

        // Each field becomes " #key=value" in a fixed order, inserted as typed. For example, job J
        // and name N start the string as " #ykv=J #name=N".
        StringBuffer extraInfo = new StringBuffer("");
        extraInfo.append(" #ykv=").append(jobView.getText().toString());
        extraInfo.append(" #name=").append(nameView.getText().toString());
        extraInfo.append(" #idcard=").append(identityView.getText().toString());
        extraInfo.append(" #personlic=").append(lawyerView.getText().toString());
        extraInfo.append(" #companylic=").append(licenseView.getText().toString());
        extraInfo.append(" #phone=").append(phoneView.getText().toString());

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("extrainfo", extraInfo.toString()));
        params.add(new NameValue("title", nameView.getText().toString() + " 申请认证为 " + jobView.getText().toString()));
        params.add(new NameValue("type", 20));

        // The chat returned here supplies chat.ID, which names the uploaded photo and receives its
        // URL.
        ChatProxy.getInstance().chatApi(AppConfiguration.get().verifyId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null && progress.isShowing())
                                progress.dismiss();
                            if (ret == 1 && chat != null) {
                                Toast.makeText(getContext(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                // The upload starts before the activity finishes and reports
                                // nothing to the user.
                                if (photoView.getTag() != null)
                                    upload(chat.ID);

                                getActivity().finish();
                            } else
                                Toast.makeText(getContext(), R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with request code 2 is handled. The first picked path is stored
        // in the tag and shown through Picasso, resized to the view's layout size and
        // centre-cropped; an empty array keeps the previous selection.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    String path = pathes[0];
                    photoView.setTag(path);
                    Picasso.with(getContext()).load(new File(path))
                            .resize(photoView.getLayoutParams().width, photoView.getLayoutParams().height).centerCrop().into(photoView);
                }
            }
        }
    }
}
