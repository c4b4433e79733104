/*
 * Lets the user pick two languages from a fixed list of nine, each side in its own dialog, and
 * hands the pair back through the event bus when an options menu item is chosen. Tapping either
 * row opens an AlertDialog fed by iniDatas. The chosen index then updates that side's label, its
 * two-digit code and its icon index. onOptionsItemSelected reads those fields, so whatever was
 * picked last, or the defaults, is what gets posted. The fragment registers with the bus when its
 * view is built and unregisters in onDestroy.
 */
package com.garmeren.android.fragments.livebot;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.livebot.SettingLanguageEvent;
import com.garmeren.android.view.timeline.livebot.ItemAdapter;
import com.garmeren.android.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingLanguageFragment extends Fragment {
    private final static String TAG = SettingLanguageFragment.class.getSimpleName();

    private Context mContext;
    private ViewGroup language1;
    private ViewGroup language2;
    private ViewGroup featuere;
    private FontTextView textLanguage1;
    private FontTextView textLanguage2;
    private FontTextView textFeature;
    /**
     * Codes are "0" plus the list index, so the defaults "00" and "01" match leftIcon 0 and
     * rightIcon 1, the first two entries.
     */
    private String language1Code = "00";
    private String language2Code = "01";
    /**
     * languageStrings and icons are parallel arrays: index i names one language in both, and its
     * code is built from the same i. With nine entries, "0" + i yields "00" through "08".
     */
    private String[] languageStrings = {"English", "简体中文", "日本語", "Français", "Deutsch", "lingua italiana", "한국어", "Español", "中文繁體"};
    private int[] icons = {R.drawable.english, R.drawable.chinese, R.drawable.japanese, R.drawable.french, R.drawable.german, R.drawable.italian, R.drawable.korean, R.drawable.spanish, R.drawable.chinese_traditional};
    private static final int LEFTLANGUAGE = 1;
    private static final int RIGHTLANGUAGE = 2;
    private static final int FEATRUE = 3;

    /**
     * Indices into languageStrings and icons for the two sides; onOptionsItemSelected looks up
     * both the name and the icon through them.
     */
    private int leftIcon = 0;
    private int rightIcon = 1;

    /**
     * The context is held in a field, not in the arguments Bundle, so a fragment the system
     * recreates takes its host activity as mContext in onCreateView.
     */
    public static SettingLanguageFragment newInstance(Context context) {
        Bundle args = new Bundle();
        SettingLanguageFragment fragment = new SettingLanguageFragment();
        fragment.setArguments(args);
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, and there is no menu item to post the
        // result.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_language, container, false);
        if (mContext == null) {
            mContext = getActivity();
        }
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        language1 = (ViewGroup) rootView.findViewById(R.id.language1);
        language2 = (ViewGroup) rootView.findViewById(R.id.language2);
        textLanguage1 = (FontTextView) rootView.findViewById(R.id.tv_language1_name);
        textLanguage2 = (FontTextView) rootView.findViewById(R.id.tv_language2_name);

        language1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(LEFTLANGUAGE);
            }
        });
        language2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(RIGHTLANGUAGE);
            }
        });
        return rootView;
    }

    /**
     * flag picks which side the choice writes to; any value other than LEFTLANGUAGE or
     * RIGHTLANGUAGE shows nothing. The dialog's index i is the position in iniDatas' list, which
     * has the same order as languageStrings. For example, picking the third row sets the label to
     * 日本語, the code to "02" and the icon index to 2.
     */
    private void showDialog(final int flag) {
        if (flag == LEFTLANGUAGE) {
            ItemAdapter adapter = new ItemAdapter(mContext, iniDatas(LEFTLANGUAGE));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.select_language);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    textLanguage1.setText(languageStrings[i]);
                    language1Code = "0" + i;
                    leftIcon = i;
                }
            });
            builder.create();
            builder.show();
        } else if (flag == RIGHTLANGUAGE) {
            ItemAdapter adapter = new ItemAdapter(mContext, iniDatas(RIGHTLANGUAGE));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.select_language);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    textLanguage2.setText(languageStrings[i]);
                    language2Code = "0" + i;
                    rightIcon = i;
                }
            });
            builder.create();
            builder.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item ends the screen: the two codes, names and icons are posted, then the host
        // activity finishes. If no dialog choice was made, the defaults (index 0 with "00" and
        // index 1 with "01") are sent.
        EventBus.getBus().post(new SettingLanguageEvent(language1Code, language2Code, languageStrings[leftIcon], languageStrings[rightIcon], icons[leftIcon], icons[rightIcon]));
        getActivity().finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }


    /**
     * Builds one DataHolder per language in array order, so dialog positions line up with
     * languageStrings indices. Both flags give the same list, and any other flag gives an empty
     * one.
     */
    public List<ItemAdapter.DataHolder> iniDatas(int flag) {
        List<ItemAdapter.DataHolder> list = new ArrayList<>();
        list.clear();

        if (flag == LEFTLANGUAGE) {
            for (int i = 0; i < languageStrings.length; i++) {
                ItemAdapter.DataHolder dataHolder = new ItemAdapter.DataHolder(languageStrings[i], icons[i]);
                list.add(dataHolder);
            }
        } else if (flag == RIGHTLANGUAGE) {
            for (int i = 0; i < languageStrings.length; i++) {
                ItemAdapter.DataHolder dataHolder = new ItemAdapter.DataHolder(languageStrings[i], icons[i]);
                list.add(dataHolder);
            }
        }
        return list;
    }




}
