/*
 * Shows one translated text and reads it aloud with TextToSpeech, driven by UpdateTranslateEvent
 * from the event bus. Each event replaces the stored text, shuts down any previous speech engine
 * and starts a new one. Only after that engine reports success is the language chosen from the
 * event's code and the text shown. The text is also spoken then, if the event's rank matches this
 * fragment's. Tapping the field replays the stored text. rank, given in newInstance, decides both
 * the display style and whether speech happens.
 */
package com.garmeren.android.fragments.livebot;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.livebot.UpdateTranslateEvent;
import com.garmeren.android.widget.FontEditText;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class TranslateFragment extends Fragment {
    private final static String TAG = TranslateFragment.class.getSimpleName();
    private FontEditText translateText;
    private TextToSpeech tts = null;
    private String text;
    /**
     * Set only by newInstance and not saved in the arguments. A value of 0 shows plain text, and
     * 102 blocks all speech in this fragment.
     */
    private int rank;

    public static TranslateFragment newInstance(int rank) {
        Bundle args = new Bundle();
        TranslateFragment fragment = new TranslateFragment();
        fragment.rank = rank;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_translate, container, false);
        EventBus.getBus().register(this);
        translateText = (FontEditText) contentView.findViewById(R.id.transLate_textView);
        translateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays only when the field shows non-blank text, the rank is not 102 and an
                // engine has been created. QUEUE_ADD queues the text after any speech already
                // playing.
                if (TextUtils.isEmpty(translateText.getText().toString().trim()) || rank == 102 || tts == null) {
                    return;
                } else {
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                }
            }
        });

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (tts != null) {
            tts.shutdown();
        }
    }

    @Subscribe
    public void whenUpdateTranslate(final UpdateTranslateEvent ev) {
        if (ev != null) {
            // The engine swap and view update are posted to the UI thread, whatever thread
            // delivered the event.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text = ev.text;
                    // Only one engine is kept: the old one is shut down before the field points to
                    // a new one, and onDestroy shuts down the last.
                    if (tts != null) {
                        tts.shutdown();
                    }
                    tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                // The default locale is set first, so a code outside "00" to "08"
                                // keeps it. result ends up holding the return value of the last
                                // setLanguage call. The codes follow the index order of the
                                // language list in SettingLanguageFragment.
                                int result = tts.setLanguage(Locale.getDefault());
                                if ("00".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.ENGLISH);
                                } else if ("01".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.CHINESE);
                                } else if ("02".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.JAPANESE);
                                } else if ("03".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.FRENCH);
                                } else if ("04".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.GERMAN);
                                } else if ("05".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.ITALIAN);
                                } else if ("06".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.KOREAN);
                                } else if ("07".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.getDefault());
                                } else if ("08".equals(ev.transCode)) {
                                    result = tts.setLanguage(Locale.TAIWAN);
                                }
                                // The text is shown only inside the success branch, so if the
                                // engine fails to start, the view keeps its old text. For a
                                // nonzero rank, both text and title must be non-empty. For
                                // example, text "Hi" and title "Bye" give "Hi\nBye", with 50 px on
                                // 0 to 2 and 30 px on 3 to 6, skipping the newline at 2.
                                if (rank == 0) {
                                    translateText.setText(text);
                                } else if (!TextUtils.isEmpty(ev.text) && !TextUtils.isEmpty(ev.title)) {
                                    SpannableString ss = new SpannableString(ev.text +"\n"+ ev.title);
                                    ss.setSpan(new AbsoluteSizeSpan(50), 0, ev.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new AbsoluteSizeSpan(30), ev.text.length() + 1, ev.text.length() + ev.title.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    translateText.setText(ss);
                                }

                                // Missing data and an unsupported language each show a toast and
                                // skip speaking; any other result goes on to the rank check.
                                if (result == TextToSpeech.LANG_MISSING_DATA) {
                                    Toast.makeText(getActivity(), "语言数据丢失", Toast.LENGTH_LONG).show();
                                } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    Toast.makeText(getActivity(), "没有此种语言的语言包", Toast.LENGTH_LONG).show();
                                } else {
                                    // Speaks automatically only in the fragment whose rank equals
                                    // the event's, and never for rank 102.
                                    if ((rank == ev.rank) && (ev.rank != 102)) {
                                        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }

    }
}
