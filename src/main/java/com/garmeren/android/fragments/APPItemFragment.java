/*
 * Shows a Chat entry's image, title, text and location, and lets the user open a QR code page for
 * each platform link. onCreateView binds the views and then calls initData. initData fills the
 * text views from the chat and loads the app image. It also fetches the first comment page to
 * choose a header image, loads a Bitmap of the app image on a worker thread, and reverse-geocodes
 * the chat's position into the address line. Network and geocoder callbacks can arrive after the
 * fragment has left its activity, so each one checks getActivity() before posting to the UI thread
 * and again inside the posted code. The three platform buttons later read mchat and bmp to open a
 * QR code screen.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Registered as the click listener of all three platform buttons; onClick tells them apart by view
 * id.
 */
public class APPItemFragment extends BaseItemFragment implements View.OnClickListener {
    private ImageView imageTop, imageApp, location;
    private TextView apptitle, appCompany, appCount, address;
    private Button btnIOS, btnAndroid, btnWeb;
    /**
     * Written by the worker thread started in initData and read in onClick; stays null until that
     * load finishes, or for good if it fails.
     */
    private Bitmap bmp;
    /**
     * Set only when the entry is a Chat; every listener and onClick read it.
     */
    private Chat mchat;
    /**
     * The first comment's page url, stored so the header click can sign and open it later.
     */
    private String pageUrl;
    public APPItemFragment() {
        // Required empty public constructor
    }

    /**
     * The entry is kept in a field, not in the arguments bundle; BaseItemFragment keeps it in the
     * saved state for a copy the system recreates.
     */
    public static APPItemFragment newInstance(Entry entry) {
        APPItemFragment fragment = new APPItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = entry;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_appitem, container, false);
        imageTop = (ImageView) view.findViewById(R.id.image_app_fragment);
        imageApp = (ImageView) view.findViewById(R.id.image_app1_fragment);
        location = (ImageView) view.findViewById(R.id.location_image);
        apptitle = (TextView) view.findViewById(R.id.textView_apptitle_fragment);
        appCompany = (TextView) view.findViewById(R.id.textView_appcompany_fragment);
        appCount = (TextView) view.findViewById(R.id.textView_app_fragment);
        address = (TextView) view.findViewById(R.id.tv_address_fragment);
        btnIOS = (Button) view.findViewById(R.id.button_ios_appFragment);
        btnAndroid = (Button) view.findViewById(R.id.button_android_appFragment);
        btnWeb = (Button) view.findViewById(R.id.button_web_appFragment);
        btnIOS.setOnClickListener(this);
        btnAndroid.setOnClickListener(this);
        btnWeb.setOnClickListener(this);
        // Must run after every findViewById above, since initData writes into these views and
        // attaches listeners; mItem has to be set by this point.
        initData(mItem);

        return view;
    }

    private void initData(Entry mItem) {
        // An entry that is not a Chat leaves every view at its layout default and mchat null.
        if (mItem instanceof Chat) {
            mchat = (Chat) mItem;
            // With a null or empty FileUrl, the app image, the header lookup and the bitmap load
            // are all skipped, so the header stays blank and bmp stays null.
            if (mchat.FileUrl != null && mchat.FileUrl.length() > 0) {
                // Picasso loads the app image straight into imageApp; the same URL is fetched
                // again below as a Bitmap for the QR pages.
                Picasso.with(getActivity()).load(mchat.FileUrl).into(imageApp);

                // load the header image from the first comment's page url
                CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
                    // Only the first comment of the returned list matters: an empty list or a
                    // blank PageUrl leaves the header image and its click unset.
                    @Override
                    public void callback(List<Comment> comments) {
                        if (comments.size() > 0) {
                            if (comments.get(0).PageUrl != null && comments.get(0).PageUrl.length() > 0) {
                                pageUrl = comments.get(0).PageUrl;
                                // Returns early once the fragment has no activity, since
                                // runOnUiThread is called on that activity.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the fragment can detach between
                                        // posting this Runnable and its run.
                                        if (getActivity() == null) return;
                                        Picasso.with(getContext()).load(pageUrl).into(imageTop);
                                        // The click reads the pageUrl field at tap time and passes
                                        // a signed form of it to the large image screen.
                                        imageTop.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ContainerActivity.go(getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(pageUrl));
                                            }
                                        });
                                    }
                                });

                            }
                        }
                    }
                });

                // keep a bitmap of the app image for the download pages
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // Picasso's get() blocks until the image is loaded, so it runs here off
                        // the UI thread; an IOException is only printed and leaves bmp null.
                        try {
                            bmp = Picasso.with(getContext()).load(mchat.FileUrl).get();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            // Shows an empty string when the chat's extra info has no appType entry.
            appCompany.setText(mchat.getExtraInfo("appType")==null?"":mchat.getExtraInfo("appType"));


            // Title and message are written only when non-empty; otherwise the layout's own text
            // stays.
            if (mchat.getTitle() != null && mchat.getTitle().length() > 0)
                apptitle.setText(mchat.getTitle());

            if (mchat.Message !=null && mchat.Message.length() >0)
                appCount.setText(mchat.Message);

            // The address ends as unknow_planet when the position fails validation, when the
            // lookup fails, or when the lookup returns an empty address; only a non-empty geocoded
            // address is shown.
            if(Util.validateLocation(mchat.Lat, mchat.Log)){
                GeocoderProxy geocoderProxy = new GeocoderProxy(getContext());
                geocoderProxy.searchAddressByGeo(mchat.Lat, mchat.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean b, final GpsLocation gpsLocation) {
                        // The geocoder result can come back after the fragment detaches, so the UI
                        // hop is skipped in that case and the check is repeated inside it.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                if (b) {
                                    address.setText(TextUtils.isEmpty(gpsLocation.address)?getActivity().getString(R.string.unknow_planet):gpsLocation.address);
                                }else
                                    address.setText(getActivity().getString(R.string.unknow_planet));
                            }
                        });

                    }
                });
            }else
                address.setText(getActivity().getString(R.string.unknow_planet));
            // The address text and the location icon open the same confirmation dialog; its OK
            // button launches whatever app handles the geo URI.
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mchat != null) {
                        AlertDialog mDialog = new AlertDialog.Builder(APPItemFragment.this.getContext()).setTitle(R.string.tips).setMessage(R.string.map_app).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Builds a geo URI from latitude and longitude, e.g. 31.2 and
                                // 121.5 give geo:31.2,121.5; ACTION_VIEW lets the system choose
                                // the map app.
                                Uri uri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                getActivity().startActivity(it);
                                dialog.dismiss();
                            }
                        }).create();
                        // Tapping outside the dialog cancels it, the same as the cancel button.
                        mDialog.setCanceledOnTouchOutside(true);
                        mDialog.show();
                    }
                }
            });
            // Same dialog as the address listener; the two copies are separate, so an edit to one
            // does not reach the other.
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mchat != null) {
                        AlertDialog mDialog = new AlertDialog.Builder(APPItemFragment.this.getContext()).setTitle(R.string.tips).setMessage(R.string.map_app).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Uri uri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                getActivity().startActivity(it);
                                dialog.dismiss();
                            }
                        }).create();
                        mDialog.setCanceledOnTouchOutside(true);
                        mDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Sends the app image as PNG bytes with the title and the path for the tapped platform. If bmp
     * is not loaded yet, an empty byte array is sent.
     */
    @Override
    public void onClick(View view) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality argument 100 is ignored for PNG, which is lossless.
        if (bmp != null) bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] arrays = baos.toByteArray();
        // Each button picks its own extra-info key (iOSPath, AndroidPath, WebPath); a blank title
        // or a null path becomes two spaces. Any other view id does nothing, although the bytes
        // were already built.
        if (view.getId() == R.id.button_ios_appFragment) {
            ContainerActivity.go(getContext(), ContainerActivity.TYPE_QR_CODE, TextUtils.isEmpty(mchat.Title) ? "  " : mchat.Title, mchat.getExtraInfo("iOSPath") == null ? "  " : mchat.getExtraInfo("iOSPath"), arrays);
        } else if (view.getId() == R.id.button_android_appFragment) {
            ContainerActivity.go(getContext(), ContainerActivity.TYPE_QR_CODE, TextUtils.isEmpty(mchat.Title) ? "  " : mchat.Title, mchat.getExtraInfo("AndroidPath") == null ? "  " : mchat.getExtraInfo("AndroidPath"), arrays);
        } else if (view.getId() == R.id.button_web_appFragment) {
            ContainerActivity.go(getContext(), ContainerActivity.TYPE_QR_CODE, TextUtils.isEmpty(mchat.Title) ? "  " : mchat.Title, mchat.getExtraInfo("WebPath") == null ? "  " : mchat.getExtraInfo("WebPath"), arrays);
        }
    }
}
