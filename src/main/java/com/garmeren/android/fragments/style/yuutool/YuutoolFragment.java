/*
 * Inflates a layout, then nests a TabFragment for the home id in its child fragment manager. It
 * also holds a path that fetches the home event, reads a category id from its kMenu transfer info
 * and runs a command for that category. When the command calls back, the path builds a
 * CategoryView from getAll() and appends it to the linear layout. Each network callback moves its
 * UI work onto the main thread with runOnUiThread before touching views.
 */
package com.garmeren.android.fragments.style.yuutool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;

import java.util.List;

public class YuutoolFragment extends Fragment
{

    private View contentView;
    /**
     * Receives category menu views. Each completed configMapKmenu callback appends one more child,
     * so repeated calls stack menus.
     */
    private LinearLayout  mlayoutView;

    /**
     * The fragment gets an empty arguments Bundle, and nothing in it is read back.
     */
    public static YuutoolFragment newInstance()
    {
        YuutoolFragment fragment = new YuutoolFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public YuutoolFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.fragment_yuutool, container, false);

        mlayoutView = (LinearLayout) contentView.findViewById(R.id.layout_view);
        // A fragment transaction commit is scheduled rather than run at once, so the child
        // fragment is attached after this view is returned.
        ShowContentView();
        return contentView;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initData()
    {
        // The event is requested for the configured home id, with true as the second argument.
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback() {
            @Override
            public void callback(final Event event)
            {
                // A null event ends the callback quietly, so no menu is built.
                if (event == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    // This stays 0 when kMenu is missing or not a long. For example, a kMenu of
                    // "42" gives 42, while "abc" leaves 0.
                    private long categoryId;
                    @Override
                    public void run() {


                        String category = event.getTransferInfo("kMenu");
                        if (category != null && Util.isLong(category))
                        {
                            categoryId = Long.parseLong(category);
                        }
                        //配置地图
                        configMapKmenu(event ,categoryId,true);//应用到UI
                        double lat=event.getLat();
                        double lon = event.getLng();
                        double dis = Double.valueOf(event.getTransferInfo("iRadius"));
                        String style = event.getTransferInfo("Style");
                        // The style is parsed only when it is non-empty and an integer.
                        if (!TextUtils.isEmpty(style) && Util.isInteger(style)){
                            int sType = Integer.parseInt(style);
                        }
                        event.getTransferInfo("iCMD");
                    }

                });

            }
        });
    }

    /**
     * 加载分类菜单并添加到布局
     * */
    private void configMapKmenu(final Event event, long categoryId, boolean force)
    {
        // The category id and the force flag are passed straight through to the command, with ":"
        // and two nulls.
        EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback()
            {
                // The fragment may be detached by the time the command returns. In that case
                // getActivity() is null and the menu is skipped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            List<Entry> data = getAll();

                            int style = 0;
                            if (event.hasTransferInfo("kMenuStyle"))
                            {
                                style = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
                            }
                            // A new CategoryView is built on each callback. It is given style 10
                            // and the entries from getAll() before its content view is taken.
                            CategoryView kMenuView = new CategoryView(getActivity());
                            kMenuView.setStyle(10);
                            kMenuView.getContentView();
                            kMenuView.setData(data);

                            View menuContent = kMenuView.getContentView();
                            mlayoutView.addView(menuContent);
                        }
                    });
            }

        });
    }



    private void ShowContentView(){

        // Nested in getChildFragmentManager under the tag "home". It is added only when not already
        // present.
        if (getChildFragmentManager().findFragmentByTag("home") != null) return;
        // Both tab callbacks leave the UI unchanged, so loading or selecting the home tab has no
        // visible effect here.
        Fragment homeFragment = TabFragment.getInstance(AppConfiguration.get().homeId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event)
            {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                        }
                    });
            }

            @Override
            public void onSelected(Event event)
            {

            }
        });

        // The child fragment manager places the tab in this fragment's R.id.fragment_container.
        getChildFragmentManager().beginTransaction().
                add(R.id.fragment_container, homeFragment, "home").
                show(homeFragment).
                commit();
    }

}
