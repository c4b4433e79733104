/*
 * Confirms a sign-in that began when the user scanned a QR code holding a URL. When the view is
 * created it shows the user's avatar and makes a first signed request (step 0) to the scanned URL;
 * a reply that is not an error reveals the confirm button. Confirm adds gid, udid and lg query
 * parameters and makes a second request (step 1); success shows a toast and closes the activity.
 * Both requests go through callApi, which passes its outcome to handleError or handleSuccess on
 * the UI thread.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeSigninFragment extends Fragment {
    private ImageView iconView;
    private View confirmView;
    private View cancelView;
    private TextView errorView;

    private String url;

    /**
     * The URL is stored both in the field and in the arguments, and onCreate reads it back from
     * the arguments so it survives recreation.
     */
    public static QrcodeSigninFragment newInstance(String url) {
        QrcodeSigninFragment fragment = new QrcodeSigninFragment();
        fragment.url = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        // Enables the menu callbacks, which handle only the home item.
        setHasOptionsMenu(true);

        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.signin));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_qrcode_signin, container, false);
        iconView = (ImageView) contentView.findViewById(R.id.icon_view);
        confirmView = contentView.findViewById(R.id.confirm_btn);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local copy means repeated taps always start from the scanned URL, never from
                // one that has already been extended.
                String url = QrcodeSigninFragment.this.url;
                // Parameters are joined with '&', so the scanned URL must already have a query
                // part; callApi also splits on '?'.
                url += "&gid=" + AppConfiguration.get().GID;
                url += "&udid=" + AppConfiguration.get().UDID;
                url += "&lg=" + SystemUtil.getLanguage(getContext());
                callApi(1, url);
            }
        });

        cancelView = contentView.findViewById(R.id.cancel_btn);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the activity without telling the server.
                getActivity().finish();
            }
        });

        errorView = (TextView) contentView.findViewById(R.id.error_text_view);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host user must be loaded: its names give the initials placeholder, drawn at the icon
        // view's layout width.
        User self = UserProxy.getInstance().getHostUser();
        FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID,
                Util.getShortName(self.FirstName, self.LastName),
                Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), iconView.getLayoutParams().width, iconView);

        // Step 0 only checks the code. In the code shown, the confirm button is made visible only
        // by handleSuccess(0).
        callApi(0, url);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The URL must contain '?'. The part before it and the part after it are passed separately to
     * CodeUtil.getSigatureUrl, which returns the URL that is actually requested.
     */
    private void callApi(final int step, String url) {
        String[] urls = url.split("\\?");
        url = CodeUtil.getSigatureUrl(urls[0], urls[1]);
        // A new client is built for each call, with 3-second connect, read and write timeouts; a
        // timeout ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        CLog.i("QrCodeSigninFirst", url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(request);
        // enqueue delivers the callbacks on a background thread, which is why handleError and
        // handleSuccess switch to the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // string() reads the whole body and closes it.
                String result = body.string();
                CLog.i("QrcodeSigninFirst", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Only a ret of "99" counts as failure. Any other JSON object, including one
                    // with no ret, counts as success for this step, and a reply that is not JSON
                    // is only logged.
                    if (json.has("ret") && "99".equals(json.getString("ret"))) {
                        handleError(json.getString("error"));
                    } else {
                        handleSuccess(step);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns quietly once the fragment is detached. It hides confirm so a failed step cannot be
     * confirmed, and shows the error string followed by " : " and the message.
     */
    private void handleError(final String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setVisibility(View.VISIBLE);
                confirmView.setVisibility(View.GONE);
                errorView.setText(R.string.error);
                errorView.append(" : " + message);
            }
        });
    }

    /**
     * With step 0 the error text is hidden and confirm is shown. Any other step shows the success
     * toast and closes the activity.
     */
    private void handleSuccess(final int step) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (0 == step) {
                    errorView.setVisibility(View.GONE);
                    confirmView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(activity, R.string.tip_login_success, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        });
    }
}
