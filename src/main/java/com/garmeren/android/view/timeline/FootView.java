/*
 * Manages a list footer that shows either a busy indicator or a tip message, depending on the
 * loading state. getContentView inflates the layout once and caches it together with its child
 * views. setLoading works on those cached children, so getContentView must be called before it.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

public class FootView {
    public static final int STATE_LOADING = 0x00;//状态正在加载
    public static final int STATE_ERROR = 0x01;//状态异常
    public static final int STATE_NOMORE = 0x02;//状态没有额外数据
    public static final int STATE_NORMAL = 0x03;//状态普通
    public static final int STATE_NOCOMMENT = 0x04;

    private TextView tipView;
    private View contentView;
    private View busyLayout;
    private View freeLayout;
    private Context context;

    public FootView(Context context) {
        this.context = context;
    }

    /**
     * Inflated with no parent, so the caller decides where to attach it; later calls return the
     * same view.
     */
    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.list_foot_view, null, false);
            busyLayout = contentView.findViewById(R.id.load_busy_layout);
            freeLayout = contentView.findViewById(R.id.load_free_layout);
            tipView = (TextView) contentView.findViewById(R.id.foot_tip_view);
        }
        return contentView;
    }


    /**
     * The three message states each set their tip text, hide the busy layout and show the tip
     * layout. STATE_NORMAL only hides the busy layout and leaves the tip layout as it was. Any
     * code other than the five constants changes nothing.
     */
    public void setLoading(int status) {
        if (status == STATE_LOADING) {
            busyLayout.setVisibility(View.VISIBLE);
            freeLayout.setVisibility(View.GONE);
        } else if (status == STATE_NORMAL) {
            busyLayout.setVisibility(View.GONE);
        } else if (status == STATE_NOMORE) {
            tipView.setText("已经到底了客官");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        } else if (status == STATE_ERROR) {
            tipView.setText("小的也不知道发生了什么");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        } else if (status == STATE_NOCOMMENT) {
            tipView.setText("暂无评论");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        }

    }

}
