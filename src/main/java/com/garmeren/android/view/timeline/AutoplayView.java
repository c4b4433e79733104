/*
 * Drives a small control panel for an Event screen with two parts: an autoplay icon, shown when
 * the event carries "iPlay" transfer info, and a button that plays a channel loaded through NagDao
 * from the event's "nagList" info. getContentView must run before setData, because it inflates the
 * layout and finds the views setData touches. checkNag loads asynchronously and updates the views
 * on the UI thread. It stores a loaded channel in mNag for the button's click handler.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.view.nag.NagCallback;
import com.garmeren.android.view.nag.NagChannel;
import com.garmeren.android.view.nag.NagDao;

public class AutoplayView {
    private final static String TAG = "Autoplay";
    private Activity mActivity;
    private View contentView;
    private ImageView autoplay;
    private TextView autoplaytext;
    private View layoutforautoplay;
    private Event mEvent;
    private View nagBtn;
    private NagChannel mNag;
    private TextView nagTextView;

    public AutoplayView(Activity act) {
        mActivity = act;
    }

    public View getContentView() {
        // The layout is inflated only once; later calls return the same view and do not attach a
        // second listener.
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.button_for_autoplay_view, null, false);
            autoplay = (ImageView)contentView.findViewById(R.id.auto_play_image_button);
            autoplaytext = (TextView) contentView.findViewById(R.id.autoplay_text);
            nagTextView = (TextView) contentView.findViewById(R.id.nag_text_view);
            nagBtn = contentView.findViewById(R.id.nag_button);
            layoutforautoplay = contentView.findViewById(R.id.layout_autoplaybutton);
            nagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The channel keeps its item ids as strings, and they are parsed to longs for
                    // the player; for example, "12" and "7" become {12, 7}. The button is visible
                    // only after a successful load has set mNag.
                    long[] ids = new long[mNag.itemIds.size()];
                    int i = 0;
                    for(String id: mNag.itemIds) {
                        ids[i++] = Long.parseLong(id);
                    }
                    AutoPlayActivity.goPlay(mActivity, mNag.id, ids);
                    // Hiding the button after use lets the next onResume see it gone and load the
                    // channel again.
                    nagBtn.setVisibility(View.GONE);
                }
            });
        }
        return contentView;
    }

    public View getAutoplayButton(){
        return layoutforautoplay;
    }

    public void setData(Event event) {
        mEvent = event;
        if(event.hasTransferInfo("iPlay")){
            event.getTransferInfo("iPlay");
            autoplay.setVisibility(View.VISIBLE);
        }else{
            autoplay.setVisibility(View.GONE);
        }

        if(event.hasTransferInfo("nagList")) {
            checkNag();
        } else {
            nagBtn.setVisibility(View.GONE);
        }
    }

    public void onResume() {
        // Does nothing before the view exists, or while the button is already showing, so a reload
        // happens only after the button was hidden.
        if(nagBtn == null || nagBtn.getVisibility() == View.VISIBLE) {
            return;
        }
        if(mEvent.hasTransferInfo("nagList")) {
            checkNag();
        }
    }

    private void checkNag() {
        NagDao.loadData(mActivity, mEvent.getTransferInfo("nagList"), new NagCallback() {
            @Override
            public void callback(final int ret, final NagChannel nag) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only ret 1 with a non-null channel counts as success; any other result
                        // hides the button.
                        if(ret == 1 && nag != null) {
                            mNag = nag;
                            nagTextView.setText(nag.title);
                            nagBtn.setVisibility(View.VISIBLE);
                        } else {
                            CLog.i(TAG, "load nag failed");
                            nagBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
