/*
 * Shows the middle page: a camera broadcast fragment embedded in its layout, plus four buttons.
 * Two of the buttons post bus events that make MainFragmentZorro3 move its pager left or right.
 * Go_live starts HLSRecorderActivity. Im_zorro lists the camera filter names in a dialog and
 * applies the chosen index to the broadcast fragment. The broadcast listener given to the camera
 * fragment ignores all of its callbacks.
 */
package com.garmeren.android.fragments.style.stylethree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatInfoEnterEvent;
import com.garmeren.android.activities.DiscoverPagerEvent;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.CameraBroadcastFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class MiddleZorroFragment extends Fragment implements View.OnClickListener
{
    private View view;
    private BroadcastFragment broadcastFragment;
    private BroadcastFragment.OnBroadcastListener onBroadcastListener;
    /**
     * This is reset to 0 on every view creation and passed as the record mode when the camera
     * fragment is built.
     */
    public int recordMode;
    private Button go_live;
    private ImageButton Im_zorro;

    private FrameLayout recorder_view_layout;

    private ImageView user_zorro;
    private ImageView me_zorro;
    /**
     * Holds the last position chosen in the filter dialog, starting at 0.
     */
    private int filter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_middle_zorro, container,false);
        user_zorro = (ImageView) view.findViewById(R.id.user_zorro);
        user_zorro.setOnClickListener(this);
        me_zorro = (ImageView) view.findViewById(R.id.me_zorro);
        me_zorro.setOnClickListener(this);
        go_live = (Button) view.findViewById(R.id.Go_live);
        go_live.setOnClickListener(this);
        Im_zorro = (ImageButton) view.findViewById(R.id.Im_zorro);
        Im_zorro.setOnClickListener(this);

        recorder_view_layout = (FrameLayout) view.findViewById(R.id.recorder_view_layout);
        onBroadcastListener = new OnBroadcastListener();
        recordMode = 0;
        // A new camera fragment is built on every view creation, always with the first argument 0,
        // the current recordMode and false.
        broadcastFragment = CameraBroadcastFragment.getInstance(0, recordMode, false, onBroadcastListener);
        // Every view creation replaces any earlier "broadcast" fragment with one in this layout's container.
        Fragment previousBroadcast = getFragmentManager().findFragmentByTag("broadcast");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (previousBroadcast != null) {
            transaction.remove(previousBroadcast);
        }
        // The add happens in the same transaction as the removal, so the old and new fragments are
        // swapped in a single commit.
        transaction.
                add(R.id.recorder_view_layout, broadcastFragment, "broadcast").
                show(broadcastFragment).
                commit();
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves all four views, so the click is routed by view id. Other ids are
        // ignored.
        if(v.getId() == R.id.user_zorro){
            EventBus.getBus().post(new ChatInfoEnterEvent());

        }else if(v.getId() == R.id.me_zorro){
            EventBus.getBus().post(new DiscoverPagerEvent());

        }else if (v.getId() == R.id.Go_live){
            // Starts the recorder with the configured postId, a null third argument and 0.
            HLSRecorderActivity.goActivity(getActivity(), AppConfiguration.get().postId, null, 0);
        }else if (v.getId() == R.id.Im_zorro){
            // Each filter name is added with a value counting up from 0, so the third name in
            // R.array.camera_filter_names gets 2.
            List<NameValue> options = NameValue.list();
            int i=0;
            for (String filterKey : getResources().getStringArray(R.array.camera_filter_names))
            {
                options.add(new NameValue(filterKey, i++));
            }
            OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int position)
                {
                    // The selected dialog row is stored, then passed straight to the camera
                    // fragment's applyFilter.
                    filter = position;
                    broadcastFragment.applyFilter(filter);
                }
            });
        }

    }


    /**
     * Every callback body is empty, so segment, thumbnail, manifest and continue notices from the
     * broadcast have no effect here.
     */
    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener
    {
        @Override
        public void onSegment() {

        }

        @Override
        public void onThumbnail(String url) {

        }

        @Override
        public void onManifest(String url) {

        }

        @Override
        public void exeContinue() {

        }
    }
}
