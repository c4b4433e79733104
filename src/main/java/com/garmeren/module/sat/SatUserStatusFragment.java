/*
 * Runs the SAT progress screen: a circular bar animated up to a fixed 65, and two buttons that
 * open bottom popups for choosing a day range and a section. While a popup is open the activity
 * window is drawn at half opacity, and closing it restores full opacity. initData fetches up to 40
 * chat comments for the channel. On the UI thread it keeps the current account's comments through
 * lookupPerson, then narrows them with lookupDaysOrType to the last 7 days and PhotoID -1. getDays
 * turns a range of 7, 30 or 90 into a cutoff time taken back from the current moment.
 */
package com.garmeren.module.sat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.CircleProgressBar;
import com.garmeren.android.widget.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SatUserStatusFragment extends Fragment {
    private Long mChannelId;
    private String  mTitle;
    private FontTextView btnDays,btnType;
    private SatStsatusPopupWindow mPopupWindowdays;
    private SatStsatusTypePopupWindow mPopupWindowtype;
    private CircleProgressBar bar1;
    /**
     * Read from the "type" argument; Bundle.getInt gives 0 when the key is absent.
     */
    private int mType;

    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";

    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sat_userstatus, container, false);
        Bundle args = getArguments();
        // With no arguments the channel id stays null and that null is what initData sends.
        if (args != null) {
            mChannelId = (Long) args.getSerializable("channel_id");
            mTitle = args.getString("title");
            mType = args.getInt("type");
        }

        btnDays = (FontTextView) rootView.findViewById(R.id.btn_days);
        btnType = (FontTextView) rootView.findViewById(R.id.btn_index);
        bar1 = (CircleProgressBar) rootView.findViewById(R.id.progress_bar_view);
        bar1.setProgress(65);
        // The animator starts at 0, so the bar visibly climbs from 0 to 65 over one second.
        setAnimation(bar1,65);
        mPopupWindowdays = new SatStsatusPopupWindow(getActivity());
        mPopupWindowtype = new SatStsatusTypePopupWindow(getActivity());

       //pop dismiss
        mPopupWindowtype.setOnItemClickListener(new SatStsatusTypePopupWindow.OnItemClickListener() {
            @Override
            public void setOnItemClick(String s) {
                // The chosen section text becomes the button label.
                btnType.setText(s);

                if(s.equalsIgnoreCase(SECTION_READING)){

                }else if(s.equalsIgnoreCase(Math_with_Calculator)
                        ||s.equalsIgnoreCase(Math_without_Calculator)){

                }else if(s.equalsIgnoreCase(SECTION_WRITING_AND_LANGUAGE)){

                }

                // Dismissing triggers the dismiss listener below, which restores full window
                // opacity.
                mPopupWindowtype.dismiss();
            }
        });
        mPopupWindowtype.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal of this popup, so opacity returns to 1 however it
                // closes.
                backgroundAlpha(getActivity(), 1f);
            }
        });

        mPopupWindowdays.setOnItemClickListener(new SatStsatusPopupWindow.OnItemClickListener() {
            @Override
            public void setOnItemClick(String s) {
                // A choice of "7" turns the label into "Last 7 days".
                btnDays.setText("Last "+s+" "+"days");
                if(s.equalsIgnoreCase("7")){

                }else if(s.equalsIgnoreCase("30")){

                }else if(s.equalsIgnoreCase("90")){

                }

                mPopupWindowdays.dismiss();
            }
        });
        mPopupWindowdays.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(getActivity(), 1f);
            }
        });
        btnDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchors the popup at the bottom centre of the window that holds rootView, then
                // dims the activity.
                mPopupWindowdays.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                backgroundAlpha(getActivity(), 0.5f);
            }
        });
        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowtype.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                backgroundAlpha(getActivity(), 0.5f);
            }
        });
        initData();
        return rootView;

    }

    private void initData() {
        // Asks for chat-type comments on the channel; the list comes back through the callback
        // below.
        CommentProxy.getInstance().getList(mChannelId, null, Comment.TYPE_CHAT, null, true, 40, 1, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> dataList) {
                // Only ret 1 goes on; other results are dropped without a message.
                if (ret == 1) {
                    if(getActivity()==null){
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty list leaves the screen unchanged.
                            if (dataList != null && dataList.size() > 0) {
                                List<Comment> commentList = lookupPerson(dataList);
                                // Range 7 and type -1 keep only comments created in the last 7
                                // days whose PhotoID is -1.
                                List<Comment> comments = lookupDaysOrType(commentList, 7, -1);
                            }
                        }

                    });
                }
            }
        });
    }
    public static SatUserStatusFragment newInstance(Long sChannelId,String title,int mType){
        SatUserStatusFragment fragment=new SatUserStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel_id", sChannelId);
        args.putString("title", title);
        args.putInt("type", mType);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * 设置背景颜色变暗
     *
     * @param bgAlpha 透明度
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }


    private void setAnimation(final ProgressBar view, int progress) {
        // Produces integers from 0 to progress over 1000 ms, and each frame writes the current
        // value into the bar.
        ValueAnimator animator = ValueAnimator.ofInt(0, progress).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.setProgress(value);
            }
        });
        animator.start();
    }

    /**过滤数据自己
     */
    public List<Comment> lookupPerson(List<Comment> dataList) {
        List<Comment> comments=new ArrayList<Comment>();
        for (int i = 0; i < dataList.size(); i++) {
            if(dataList.get(i).AccountID.longValue()==AppConfiguration.get().ACCOUNT_ID.longValue()){
                comments.add(dataList.get(i));
            }
        }
        return comments;
    }

    /**过滤一周，一个月，三个月和对应的模块
     *
     */
    public List<Comment> lookupDaysOrType(List<Comment> dataList, int days, int type) {
        List<Comment> comments = new ArrayList<>();
        List<Comment> commentList = new ArrayList<>();
        comments.clear();
        commentList.clear();
        Date day = getDays("1", days);

        for (int j = 0; j < dataList.size(); j++) {
            Comment comment = dataList.get(j);
            if (longToDate(comment.CreateTime).after(day)) {
                comments.add(comment);
            }
        }

        for (int i = 0; i < comments.size(); i++) {
            // Compares the int value, so a PhotoID of -1 matches type -1; a null PhotoID would
            // throw.
            if(comments.get(i).PhotoID.intValue()==type){
                commentList.add(comments.get(i));
            }
        }

        getStudyTime(commentList);
        getErrorRate(commentList);
        getCorrectRate(commentList);
        return commentList;
    }

    /**学习时间
     *
     *
     */
    public void getStudyTime(List<Comment> dataList){

    }
    /**错误率
     *
     *
     */
    public void getErrorRate(List<Comment> dataList){

    }
    /**正确率
     *
     *
     */
    public void getCorrectRate(List<Comment> dataList){

    }

    /**
     * @desc String转换成Date
     */
    private Date stringToDate(String time) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatter.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * @desc long转换成Date
     */
    private Date longToDate(Long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(time);

        return date;
    }

    /**
     * @desc xx天前的日期
     */
    public Date getDays(String dateString, int daysType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());
        Date daytime = null;

        Calendar c = Calendar.getInstance();
        if (7 == daysType) {// 上个星期
            c.setTime(date);
            int day = -7;
            c.add(Calendar.DATE, day);
            Date date2 = c.getTime();
            daytime = date2;
            String dayBefore = sdf.format(date2);
            System.out.println("过去七天：" + dayBefore);

        } else if (30 == daysType) {// 上一个月
            // 该处的-1代表的是月
            c.setTime(date);
            c.add(Calendar.MONTH, -1);
            Date m = c.getTime();
            daytime = m;
            String mPre = sdf.format(m);
            System.out.println("过去一个月：" + mPre);

        } else if (90 == daysType) {// 上三个月
            c.setTime(date);
            c.add(Calendar.MONTH, -3);
            Date m3 = c.getTime();
            daytime = m3;
            String mPre3 = sdf.format(m3);
            System.out.println("过去三个月：" + mPre3);

        }
        return daytime;
    }

}
