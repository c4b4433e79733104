/*
 * Shows a gift result inside the autoplay flow. It displays the gift image, the cash points with a
 * diamond icon and an ad slot, and it fires a burst of diamond particles from the top of the
 * layout. start() removes the gift from the nag cache and posts a comment that references the gift
 * id, but only for a positive nag id. dispose and pause do nothing, and isReady is never set here,
 * so the inherited lifecycle timer calls are skipped.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.nag.NagDao;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AutoplayGiftFragment extends AbstractAutoplayFragment {

    private Chat mGift;

    private Long mNagId;

    private PopupWindow popupWindow;

    private View contentView;

    private TextView pointView;

    private ImageView currencyView;

    private ImageView giftView;

    private FrameLayout topLayout;

    private LinearLayout adsLayout;

    private ParticleSystem ps;

    private View backBtn;

    private AdsProxy adsProxy;

    /**
     * Within this class, this field hides the inherited PlayStateCallback field of the same name.
     */
    private GiftResultPopup.ResultCallback mCallback;

    /**
     * The fields are set directly on the instance. onCreateView dereferences mGift and start()
     * unboxes mNagId, so neither may be null.
     */
    public static AutoplayGiftFragment newInstance(Long nagId, Chat gift) {
        AutoplayGiftFragment fragment = new AutoplayGiftFragment();
        fragment.mGift = gift;
        fragment.mNagId = nagId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.gift_result_popup, container, false);
        topLayout = (FrameLayout) contentView.findViewById(R.id.top_layout);
        adsLayout = (LinearLayout) contentView.findViewById(R.id.ads_layout);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        backBtn = contentView.findViewById(R.id.back_btn);
        // The shared result layout's back button is hidden in this flow.
        backBtn.setVisibility(View.GONE);

        currencyView = (ImageView) contentView.findViewById(R.id.currency_view);
        pointView = (TextView) contentView.findViewById(R.id.point_view);
        giftView = (ImageView) contentView.findViewById(R.id.gift_view);

        // Only the empty string is filtered here. Any other value, null included, is passed to
        // Picasso.
        if (!"".equals(mGift.FileUrl)) {
            Picasso.with(getContext()).load(mGift.FileUrl).into(giftView);
        }

        // String concatenation turns the numeric points value into display text.
        pointView.setText(mGift.CashPoints + "");
        currencyView.setImageResource(R.mipmap.diamond);

        adsProxy = new AdsProxy();
        adsProxy.insertAds(getActivity(), adsLayout, 0);

        Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.diamond);

        // Up to 20 diamond particles, each living 1000 ms, are drawn inside topLayout.
        ps = new ParticleSystem(getActivity(), 20, drawable, 1000, topLayout);
        ps.setScaleRange(0.3f, 1.1f);
        // Launch angles of 220–320 degrees form an upward fan in screen coordinates, where y grows
        // downward. The acceleration angle of 90 then pulls the particles back down.
        ps.setSpeedModuleAndAngleRange(0.07f, 0.16f, 220, 320);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00008f, 90);
        ps.setFadeOut(300, new AccelerateInterpolator());
        // Emits from the horizontal centre of the screen, 170 dp down, at 100 particles per
        // second.
        ps.emit(SystemUtil.getScreenWidth(getActivity()) / 2,
                Util.dip2px(getActivity(), 170), 100);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ads and the particle animation are released before the superclass teardown. Each is
        // null-checked because onCreateView may not have run.
        if (adsProxy != null) {
            adsProxy.destroy();
        }

        if (ps != null) {
            ps.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void start() {
        // mNagId is unboxed here. A zero or negative id skips both the cache removal and the
        // comment.
        if (mNagId > 0) {
            NagDao.removeCacheItem(getContext(), mNagId, mGift.ID);

            List<NameValue> values = NameValue.list();
            values.add(new NameValue("referenceid", mGift.ID));
            // The callback body is empty, so the result of sending the comment is ignored.
            CommentProxy.getInstance().sendComment(mGift.FollowingID, 12820883L, Comment.TYPE_CHAT, Comment.COMMENTTYPE_MONSTER, values, new CommentCallback() {
                @Override
                public void callback(Comment comment) {

                }
            });
        }
    }

    /**
     * Nothing is held that needs releasing when the flow moves on.
     */
    @Override
    public void dispose() {

    }

    @Override
    public void pause() {

    }

}
