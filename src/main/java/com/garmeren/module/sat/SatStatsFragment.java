/*
 * Shows answer statistics for one SAT question and lets the user share a chat. onCreateView keeps
 * the section label, the two counts and two icons. upData must run after that: it picks the
 * section and difficulty icons from the SatSubject strings, then requests stats for its item_id
 * and fills the total and the correct percentage on the UI thread. shareAction turns the chat
 * given to newInstance into a share item for ShareHelper, and saveFile writes a Bitmap out as a
 * JPEG.
 */
package com.garmeren.module.sat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class SatStatsFragment extends Fragment {

    /**
     * These strings are compared with SatSubject.difficulty and section using equalsIgnoreCase, so
     * values such as "hard" or "READING" also match.
     */
    private static final String QUESTION_DIFFICULTY_1                = "Easy";
    private static final String QUESTION_DIFFICULTY_2                = "Medium";
    private static final String QUESTION_DIFFICULTY_3                = "Hard";
    private static final String SECTION_READING                      = "Reading";
    private static final String SECTION_MATH                         = "Math";
    private static final String SECTION_WRITING_AND_LANGUAGE         = "Writing and Language";
    private static final String Math_without_Calculator              = "Math without Calculator";
    private static final String Math_with_Calculator                 = "Math with Calculator";
    private FontTextView tvSection;
    private FontTextView numCorrectResponses;
    private FontTextView numTotalResponses;
    private RoundedImageView imageDifficulty;
    private RoundedImageView imageSection;

    /**
     * Each stats response in upData's callback replaces this value, and the UI-thread runnable
     * that follows reads it back.
     */
    private SatStats mSatStats;
    private SatSubject mSatSubject;
    private FontTextView share;
    private Long mChatId;
    private Chat mChat;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sat_stats, container, false);
        tvSection = (FontTextView) rootView.findViewById(R.id.tv_section);
        numCorrectResponses = (FontTextView) rootView.findViewById(R.id.tv_correctresponses_count);
        numTotalResponses = (FontTextView) rootView.findViewById(R.id.tv_totalresponses_count);
        imageDifficulty = (RoundedImageView) rootView.findViewById(R.id.image_difficulty);
        imageSection = (RoundedImageView) rootView.findViewById(R.id.image_section);

        return rootView;
    }


    /**
     * The chat id and chat are held only in fields; the arguments Bundle set here stays empty.
     */
    public static SatStatsFragment newInstance(Long chatid, Chat chat) {

        SatStatsFragment fragment = new SatStatsFragment();

        Bundle args = new Bundle();
         fragment.setArguments(args);

        fragment.mChatId = chatid;
        fragment.mChat = chat;

        return fragment;
    }


    public File saveFile(Bitmap bm, String path,
                         String fileName) {
        // mkdir creates only the last directory of path; if a parent is missing, the directory is
        // not made and opening the stream fails.
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(path, fileName);
        // Write errors are only printed, and the File for path and fileName is returned whether or
        // not the write succeeded.
        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(myCaptureFile));
            // The bitmap is saved as a JPEG at quality 80 out of 100, and the buffer is flushed
            // before closing so the compressed bytes reach the file.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return myCaptureFile;
    }

    public void shareAction(){

        // Creates a link-type share item from the stored chat's ID, title and message, and the
        // share sheet is opened from the callback.
        ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE,mChat.ID, mChat.Title, mChat.Message,Chat.SUBTYPE_LINK_CHAT,new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> list) {
                if (ret == 1 && c != null) {

                    // The callback can arrive after the fragment has left its activity, when
                    // getActivity() is null; without this check the resource lookup below would
                    // throw.
                    if (getActivity() == null) {
                        return;
                    }
                    // The entry's heading is "From <account name> (<app name>)". Its text is
                    // Title, or Message when Title is empty, followed by the returned share URL.
                    // An image URL is added, signed by TransferMgr, only when FileUrl is
                    // non-empty.
                    final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " (" + getActivity().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message, c.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, c.getAccountName(), "");

                    // runOnUiThread makes sendShare run on the main thread, whichever thread
                    // delivers the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    });
                }

            }

        });

    }

    /**
     * Stores the subject, sets the label and icons, then starts the stats request. tvSection and
     * both image views come from onCreateView, so this must not be called before the view exists.
     */
    public void upData(SatSubject satSubject){

        this.mSatSubject = satSubject;

        if (this.mSatSubject != null){
            if (this.mSatSubject.section != null){

                tvSection.setText(mSatSubject.section);

                // Sections are matched ignoring case: Reading and Writing and Language get their
                // own icons, and Math is handled below. Any other section keeps its label but
                // leaves the icon unchanged.
                if (SECTION_READING.equalsIgnoreCase(this.mSatSubject.section)){

                    imageSection.setImageResource(R.mipmap.sat_reading);

                }else if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(this.mSatSubject.section)){

                    imageSection.setImageResource(R.mipmap.sat_writing);


                }else if (SECTION_MATH.equalsIgnoreCase(this.mSatSubject.section)){

                    // For Math, the sub_section replaces the label. "Math with Calculator" gets
                    // icon_calculator_ok and any other value gets icon_calculator_no. A null
                    // sub_section keeps the section label and gets icon_calculator_ok.
                    if (this.mSatSubject.sub_section!= null){

                        tvSection.setText(mSatSubject.sub_section);

                        if (Math_with_Calculator.equalsIgnoreCase(this.mSatSubject.sub_section)){

                            imageSection.setImageResource(R.mipmap.icon_calculator_ok);
                        }else {
                            imageSection.setImageResource(R.mipmap.icon_calculator_no);

                        }

                    }else {
                        imageSection.setImageResource(R.mipmap.icon_calculator_ok);

                    }

                }

            }

        }

        if(this.mSatSubject.difficulty != null){

            // Easy, Medium and Hard map to difficulty_1, difficulty_2 and difficulty_3; an unknown
            // or null difficulty falls back to difficulty_1.
            if (QUESTION_DIFFICULTY_1.equalsIgnoreCase(this.mSatSubject.difficulty)){

                imageDifficulty.setImageResource(R.mipmap.difficulty_1);

            }else if(QUESTION_DIFFICULTY_2.equalsIgnoreCase(this.mSatSubject.difficulty)){

                imageDifficulty.setImageResource(R.mipmap.difficulty_2);

            }else if(QUESTION_DIFFICULTY_3.equalsIgnoreCase(this.mSatSubject.difficulty)){

                imageDifficulty.setImageResource(R.mipmap.difficulty_3);

            }else {
                imageDifficulty.setImageResource(R.mipmap.difficulty_1);
            }

        }else {
            imageDifficulty.setImageResource(R.mipmap.difficulty_1);
        }


        // Stats are looked up by the question's item_id. Only code 1 with an attached activity is
        // handled; any other response leaves the previous figures on screen.
        CommonProxy.getInstance().searchSatStats(satSubject.item_id, new CommonProxy.OKCallback() {
            @Override
            public void callback(int code, String txt) {
                if (code == 1 && getActivity() != null) {

                    Gson gson = new Gson();
                    mSatStats = gson.fromJson(txt, SatStats.class);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            numTotalResponses.setText(String.valueOf(mSatStats.getNumTotalResponses()));

                            DecimalFormat df   = new DecimalFormat("0.00");//格式化小数

                            // The 100f factor keeps this from being integer division. For example,
                            // 37 correct of 50 total gives 3700 / 50 = 74.0, shown as "74.00%",
                            // and 1 of 3 gives "33.33%".
                            String s = df.format(mSatStats.getNumCorrectResponses()*100f/mSatStats.getNumTotalResponses());//返回的是String类型的

                            numCorrectResponses.setText(s + "%");

                        }
                    });
                }
            }
        });

    }


}
