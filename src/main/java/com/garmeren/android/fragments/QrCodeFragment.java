/*
 * Shows a QR code that encodes the content string with iconBitmap in its centre, over a blurred
 * background, and lets the user save, share or scan. newInstance fills the public fields directly.
 * onViewCreated starts generateQRCodeImage on a worker thread, which writes qrCodeBitmap and posts
 * an empty message so imageHandler can set the image. The long-press handler and the Share option
 * run the same steps in the same order: write the bitmap to qrcode.jpg, fetch the account profile,
 * then build a ShareEntry on the UI thread. Save and share do nothing until qrCodeBitmap exists
 * and is not recycled.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.List;

public class QrCodeFragment extends Fragment {
    private ImageView imageView;
    public String title;
    public String content;
    public int qcType;
    /**
     * Decoded once in newInstance and handed to the encoder as the centre overlay.
     */
    public Bitmap iconBitmap;
    /**
     * Written by the generator thread and read by the UI handlers; it stays null until generation
     * finishes, which is why save and share check it first.
     */
    public Bitmap qrCodeBitmap;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * handleMessage runs there and may touch imageView; the message carries nothing and only
     * signals that qrCodeBitmap is ready.
     */
    private Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            imageView.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * icon must be non-null because its length is read; if decodeByteArray cannot decode the bytes
     * it returns null, and that null is what the encoder later receives as the icon.
     */
    public static QrCodeFragment newInstance(String title, String content, byte[] icon) {
        QrCodeFragment fragment = new QrCodeFragment();
        fragment.title = title;
        fragment.content = content;
        fragment.iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_qr_code, container, false);

        // The head image is blurred by ImageUtil.blurImage and wrapped as a drawable for the root
        // view's background.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.mipmap.head);
        contentView.setBackground(new BitmapDrawable(getResources(),
                ImageUtil.blurImage(bg, 30, false)));

        imageView = (ImageView) contentView.findViewById(R.id.image_view);
        // A long press is a shortcut for the Share option and follows the same save,
        // fetch-profile, share sequence.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File dir = FileUtil.getDirectory("picture");
                    dir.mkdirs();
                    // The file name is fixed, so every save or share overwrites the previous image
                    // in the picture directory.
                    final File file = new File(dir, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    // The profile supplies the account name and text for the share. The callback
                    // may arrive after the fragment is detached, so getActivity is checked both
                    // before posting and again inside the runnable.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && getActivity() != null) {
                                        // When content equals the configured download URL, the
                                        // entry invites others to the app and carries the app page
                                        // link and the app name. Otherwise it announces the
                                        // account as live and carries the account name, with an
                                        // empty link. In both cases the saved file path is
                                        // attached as the image.
                                        ShareEntry entry = new ShareEntry(5,
                                                content.equals(AppConfiguration.get().downloadUrl) ? event.getAccountName() +
                                                        " share " + getActivity().getResources().getString(R.string.app_name) +
                                                        " with you" : event.getAccountName() +
                                                        " is live on " + getActivity().getResources().getString(R.string.app_name),
                                                !TextUtils.isEmpty(event.getAccountName()) ? event.getContent() :
                                                        event.getContent(),
                                                content.equals(AppConfiguration.get().downloadUrl) ?
                                                        "http://app.qrshare.example/conf/" + AppConfiguration.get().APP + ".html" : "",
                                                "",
                                                content.equals(AppConfiguration.get().downloadUrl) ?
                                                        AppConfiguration.get().APP : event.getAccountName(),
                                                file.getAbsolutePath());
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                }
                            });
                        }
                    });
                }

                // Returning false leaves the long press unconsumed, so any other long-click
                // handling still runs.
                return false;
            }
        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Generation starts only here because the worker needs getContext for sizing and the
        // handler needs imageView to exist.
        generateQRCodeImage();
    }

    /**
     * The title is reapplied on every resume. The cast requires the host to be a DefaultActivity
     * and throws ClassCastException otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.action_option) {
            // The values 0, 1 and 2 passed to NameValue are the option ids that come back in
            // onOptionSelected.
            List<NameValue> options = NameValue.list();
            options.add(new NameValue(getString(R.string.save), 0));
            options.add(new NameValue(getString(R.string.share), 1));
            options.add(new NameValue(getString(R.string.scan_qr_code), 2));

            OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int option) {
                    if (option == 0) {
                        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                            File dir = FileUtil.getDirectory("picture");
                            dir.mkdirs();
                            File file = new File(dir, "qrcode.jpg");
                            FileUtil.saveBitmap(qrCodeBitmap, file);
                            // The toast shows the absolute path so the user can find the saved
                            // image.
                            Toast.makeText(getContext(), getString(R.string.save_to) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (option == 1) {
                        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                            File dir = FileUtil.getDirectory("picture");
                            dir.mkdirs();
                            final File file = new File(dir, "qrcode.jpg");
                            FileUtil.saveBitmap(qrCodeBitmap, file);
                            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1 && getActivity() != null) {
                                                ShareEntry entry = new ShareEntry(5,
                                                        content.equals(AppConfiguration.get().downloadUrl) ? event.getAccountName() +
                                                                " share " + getActivity().getResources().getString(R.string.app_name) +
                                                                " with you" : event.getAccountName() +
                                                                " is live on " + getActivity().getResources().getString(R.string.app_name),
                                                        !TextUtils.isEmpty(event.getAccountName()) ? event.getContent() :
                                                                event.getContent(),
                                                        content.equals(AppConfiguration.get().downloadUrl) ?
                                                                "http://app.qrshare.example/conf/" + AppConfiguration.get().APP + ".html" : "",
                                                        "",
                                                        content.equals(AppConfiguration.get().downloadUrl) ?
                                                                AppConfiguration.get().APP : event.getAccountName(),
                                                        file.getAbsolutePath());
                                                ShareHelper.sendShare(getActivity(), entry);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else if (option == 2) {
                        // The activity starts the scanner with request code 15, so the result goes
                        // to the host activity's onActivityResult, not this fragment's.
                        Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
                        getActivity().startActivityForResult(openCameraIntent, 15);
                    }
                }
            });
        }

        // The call always defers to super, so the return value comes from the base class even when
        // the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The encoder runs on a plain background thread. Its square side is 200 dp, converted to
     * pixels by Util.dip2px for both width and height.
     */
    private void generateQRCodeImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CLog.i("GenerateQR", "" + content);
                qrCodeBitmap = EncodingUtils.createQRCode(content,
                        Util.dip2px(getContext(), 200.0F),
                        Util.dip2px(getContext(), 200.0F), iconBitmap);
                // Only a usable bitmap triggers the handler; a null result leaves the view's
                // current image in place.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled())
                    imageHandler.sendEmptyMessage(0);
            }
        }).start();
    }
}
