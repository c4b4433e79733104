/*
 * Overlay controls for autoplay. The close button posts an ExitEvent on the app event bus, and the
 * grid button asks the host callback to show the grid layout. The circular progress bar is driven
 * from outside through updateProgress. An ad slot is filled when the view is created and released
 * in onDestroy.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.widget.CircleProgressBar;

public class AutoPlayUIFragment extends Fragment {

    private AutoplayUICallback mCallback;

    private View closeBtn;

    private View gridBtn;

    private CircleProgressBar progressView;

    private AdsProxy adsProxy;

    public interface AutoplayUICallback {
        void showGridLayout();
    }

    /**
     * The callback is stored directly on the instance, not in the fragment arguments. The grid
     * click handler checks it for null.
     */
    public static AutoPlayUIFragment newInstance(AutoplayUICallback callback) {
        AutoPlayUIFragment fragment = new AutoPlayUIFragment();
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_auto_play_ui, container, false);

        closeBtn = contentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is handled locally. Whatever subscribes to ExitEvent on the bus decides
                // what closing means.
                EventBus.getBus().post(new ExitEvent());
            }
        });

        gridBtn = contentView.findViewById(R.id.grid_btn);
        gridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.showGridLayout();
                }
            }
        });

        progressView = (CircleProgressBar) contentView.findViewById(R.id.progress_view);

        adsProxy = new AdsProxy();
        // Ads are inserted into the ad_container view of this layout. The proxy is kept so
        // onDestroy can release it.
        adsProxy.insertAds(getActivity(), (ViewGroup) contentView.findViewById(R.id.ad_container), 0);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // adsProxy stays null if onCreateView never ran, so destroy is skipped in that case.
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * progressView is assigned only in onCreateView, so this must not be called before the view
     * exists.
     */
    public void updateProgress(int progress) {
        progressView.setProgress(progress);
    }

}
