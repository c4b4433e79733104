/*
 * Shows one SAT question: the prompt and passage in a web view above a tabbed pager holding
 * answers and hint fragments. onCreateView configures the web view and the pager views.
 * onViewCreated then searches by the item id given to newInstance and parses the JSON array reply
 * into SatSubject objects. Back on the UI thread it passes the first one to showSubject, which
 * loads the HTML and rebuilds the pager's pages. The fragment's lifecycle calls and activity
 * results are forwarded to the web view.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatSubjectFragment extends Fragment {

    private Long mChannelId;
    private Long mChatId;
    private Fragment currentFragment;

    private ViewPager viewPager;

    View rootView;
    private AdvancedWebView contentWebView;

    private static final String TAG = "SatSubjectFragment";
    private       QuestionHintFragment2     questionHintFragment;

    private TabLayout tabLayout;
    private FontTextView tvInfo;
    private FontTextView tvHint;
    private FontTextView tvAnswers;

    private       QuestionAnsewrsFragment2    questionAnsewrsFragment;
    private FontTextView questionTitle;

    private List<String> tablist = new ArrayList<>();

    private FragmentManager fm;
    FragmentTransaction ft;

    private List<Fragment> fragments = new ArrayList<>();

    private QuestionPagerAdapter pagerAdapter;
    CommonProxy commonProxy;
    private TextView                 tv_question_Title;
    private String mTitle;
    private int mType;

    private List<SatSubject> satSubjectList = new ArrayList<>();
    private SatSubject mSubject;

    /**
     * The item id is stored in mTitle, which serves as the search key and is passed on to the
     * answers fragment. All values are held in fields, and no arguments Bundle is set.
     */
    public static SatSubjectFragment newInstance(Long channelid, Long chatid, String item_id, int type) {

        SatSubjectFragment fragment = new SatSubjectFragment();
        fragment.mChannelId = channelid;
        fragment.mTitle = item_id;
        if (chatid != null) {
            fragment.mChatId = chatid;
        }

        fragment.mType = type;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

         rootView = inflater.inflate(R.layout.fragment_item_question, container, false);

        contentWebView = (AdvancedWebView) rootView.findViewById(R.id.content_web_view);
        // Sets whether geolocation is enabled
        contentWebView.setGeolocationEnabled(false);
        // Sets whether mixed content is allowed
        contentWebView.setMixedContentAllowed(true);
        // Sets whether cookies are enabled for the ContentWebView
        contentWebView.setCookiesEnabled(true);
        // Sets whether third-party cookies are enabled
        contentWebView.setThirdPartyCookiesEnabled(true);

        contentWebView.addHttpHeader("X-Requested-With", "");


        // This client only logs each resource URL the page loads, through CLog.e.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }


        });

        contentWebView.setWebChromeClient(new WebChromeClient() {


        });


        // initView must run here because showSubject, called later from the search callback, needs
        // viewPager, tabLayout and the tab titles.
        initView(rootView);

        initFragment();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The reply is parsed whatever ret holds. A reply that fails to parse as a JSON array ends
        // in the catch below, and no question is shown.
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {


                try {
                    JSONArray allJsonArray = new JSONArray(response);

                    Gson gson = new Gson();

                    satSubjectList.clear();

                    for (int i = 0; i < allJsonArray.length(); i++) {
                        // getString returns each element as JSON text, and Gson then maps it onto
                        // the SatSubject fields by name.
                        String jsonString = allJsonArray.getString(i);

                        SatSubject satSubject = gson.fromJson(jsonString, SatSubject.class);

                        // Subjects collect in a list the fragment keeps, emptied before each
                        // response is parsed; only the first entry is ever shown.
                        satSubjectList.add(satSubject);
                    }

                    if (satSubjectList.size() > 0) {

                        // mSubject is set on the callback's thread before the post. If the
                        // activity is already gone, the subject is kept but not shown.
                        mSubject = satSubjectList.get(0);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSubject(mSubject);
                                }
                            });
                        }

                    }

                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }

            }
        });

    }

    private void showSubject(SatSubject satSubject) {
        String data = "aVZCT1J3MEtHZ29BQUFBTlNVaEVVZ0FBQUNBQUFBQVdDQVlBQUFDaFdaNUVBQUFBQ1hCSVdYTUFBQTdFQUFBT3hBR1ZLdzRiQUFBQUJHSmhVMFVBQUFBTFYvWkxGZ0FBQUFGelVrZENBSzdPSE9rQUFBQUVaMEZOUVFBQXNZOEwvR0VGQUFBQTVVbEVRVlJJUysyVTBRM0VJQWlHSFkrQkdJZGRYTVZOS0dnNXRlS2w5dnAyL2dteFZRdWZnQTFYUlF3TWxQaDh2UzFPeENBRFJ1NitaWTZNTXVoalo3SlJ4bDRjTVM4K0FWQndHVWFBRElhQzBjOFBTZ1RaZ2RvcWdJR3JEUUM2QnNUcEcwQnhBRXlwcEdzRmdNVTFnUVFtdndRNU0xNjZQVm05VmdCeTV2U0VUZzhZSENEbU5aMVNtL3BmQmJEOUd0UnJ3azhETmlXd2ZXNk1WWUEydmJOYjRLbjBtOU9ZS3dBbG9QWk5mN0k3QUxYbmZnQm9iODFvanZOR3J3QmM1ZmJBSkN1UFNtQW5uc0c1QU9jdGFJUFpQOE10MWRzQXFncFJ6UTIrdGJXMTlhY0s0UUJDOEhhRUtTazVBQUFBQUFCSlJVNUVya0pnZ2c9PQo=";
        //Base64 decode
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        String question = "";

        // The question HTML is the prompt followed directly by the passage body, with nothing
        // between them. Either part is skipped when null or empty, so if both are missing the page
        // is empty.
        if (satSubject.prompt != null && !TextUtils.isEmpty(satSubject.prompt)) {
            question = satSubject.prompt;
        }

        if (satSubject.passage != null && satSubject.passage.body != null && !TextUtils.isEmpty(satSubject.passage.body)) {
            question += satSubject.passage.body;
        }

        contentWebView.loadHtml(question);

        questionAnsewrsFragment = QuestionAnsewrsFragment2.newInstance(mChannelId, mChatId, satSubject, mTitle);

        questionHintFragment = QuestionHintFragment2.newInstance(satSubject);

        // The page list is rebuilt on every call, with the answers fragment at index 0 and the
        // hint fragment at index 1.
        fragments.clear();
        fragments.add(questionAnsewrsFragment);
        fragments.add(questionHintFragment);

        // A new adapter is created each time on the child FragmentManager, so the pages belong to
        // this fragment.
        pagerAdapter = new QuestionPagerAdapter(getChildFragmentManager(), getActivity(), fragments, tablist);

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        // The pager opens on page index 1, the hint fragment.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the web view's resumed and paused state in step with the fragment.
        contentWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        contentWebView.onPause();
    }

    @Override
    public void onDestroy() {

        contentWebView.onDestroy();

        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results reach the web view only through this forward.
        contentWebView.onActivityResult(requestCode, resultCode, intent);
    }

    private void initFragment() {

        // Stores the child FragmentManager and a transaction opened on it in fm and ft.
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();

    }


    private void initView(View v) {

        viewPager = (ViewPager) v.findViewById(R.id.viewpager_answers);
        // A limit of 2 keeps pages up to two positions from the current one alive, so both pages
        // stay created while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (TabLayout) v.findViewById(R.id.tablay_action);

        // Must be filled before showSubject builds the adapter; the list is cleared first, so
        // recreating the view does not add the titles again.
        tablist.clear();
        tablist.add("Info");
        tablist.add("Selection");
        tablist.add("Hint");

        tvInfo = (FontTextView) v.findViewById(R.id.tv_info);
        tvHint = (FontTextView) v.findViewById(R.id.tv_hint);
        tvAnswers = (FontTextView) v.findViewById(R.id.tv_answers);

        // The answers label starts highlighted, with white text on the view_question_button
        // colour.
        tvAnswers.setTextColor(Color.WHITE);
        tvAnswers.setBackgroundResource(R.color.view_question_button);

    }


}
