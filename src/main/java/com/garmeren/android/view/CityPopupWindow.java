/*
 * Shows a full-screen popup for picking a city in two steps: the left list shows the provinces
 * from RegionUtil, and tapping one loads its cities into the right list. Both lists hold
 * "code,name" strings. Each row keeps the code as its view tag and shows the name. Tapping a city
 * passes its shown name to the Callback and closes the popup, the all button passes an empty
 * string, and cancel only closes it. The province adapter and the city adapter share the
 * selectAreas list and the selectCode field, which decide what the right list shows and which
 * province is highlighted.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.RegionUtil;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class CityPopupWindow {
    private Activity mActivity;
    private Callback mCallback;
    /**
     * Code of the province last tapped. The province adapter's onBindViewHolder compares it with
     * each row's code to pick the highlight. It is empty until the first tap, so at first no row
     * is highlighted.
     */
    private String selectCode = "";

    public CityPopupWindow(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Convenience entry point that builds an instance and shows it at once; afterwards only the
     * popup's listeners refer to the instance.
     */
    public static void show(Activity activity, Callback callback) {
        CityPopupWindow popup = new CityPopupWindow(activity, callback);
        popup.show();
    }

    public void show() {
        // Read once and applied to every row in both lists, so each row spans the screen width.
        final int width = SystemUtil.getScreenWidth(mActivity);

        View popView = LayoutInflater.from(mActivity).inflate(R.layout.city_popup, null, false);
        View cancelBtn = popView.findViewById(R.id.cancel_button);
        View alllBtn = popView.findViewById(R.id.all_button);
        RecyclerView listView1 = (RecyclerView) popView.findViewById(R.id.list_view1);
        listView1.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        RecyclerView listView2 = (RecyclerView) popView.findViewById(R.id.list_view2);
        listView2.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        // MATCH_PARENT in both directions makes the popup cover the whole window.
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final List<String> areas = new RegionUtil().getProvinces();
        // Cities of the tapped province. The province click handler fills it and the city adapter
        // reads it, so the right list stays empty until a province is tapped.
        final List<String> selectAreas = new ArrayList<>();
        final RecyclerView.Adapter adapter2 = new RecyclerView.Adapter<TextViewHolder>() {
            @Override
            public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(mActivity).inflate(R.layout.text_item_2, parent, false);
                TextViewHolder holder = new TextViewHolder(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            // Sends the row's displayed text, which is the name part of the
                            // "code,name" entry, not the code.
                            mCallback.callback(((TextView) v).getText().toString());
                        }
                        popupWindow.dismiss();
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(TextViewHolder holder, int position) {
                holder.itemView.getLayoutParams().width = width;
                String selectArea = selectAreas.get(position);
                String[] strings = selectArea.split(",");
                // Each entry must contain a comma. For "A,B" the tag becomes "A" and the text
                // becomes "B".
                holder.setText(strings[0], strings[1]);
            }

            @Override
            public int getItemCount() {
                return selectAreas.size();
            }
        };

        RecyclerView.Adapter adapter1 = new RecyclerView.Adapter<TextViewHolder>() {
            @Override
            public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(mActivity).inflate(R.layout.text_item_2, parent, false);
                final TextViewHolder holder = new TextViewHolder(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the province code stored in onBindViewHolder, so it also
                        // serves as the key for RegionUtil.getCities.
                        selectCode = v.getTag().toString();
                        selectAreas.clear();
                        List<String> citys = new RegionUtil().getCities(v.getTag().toString());
                        selectAreas.addAll(citys);
                        // Both adapters are refreshed: the city list for its new contents, and the
                        // province list so the old highlight clears and the tapped row turns blue.
                        adapter2.notifyDataSetChanged();
                        notifyDataSetChanged();
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(TextViewHolder holder, int position) {
                holder.itemView.getLayoutParams().width = width;
                String area = areas.get(position);
                String[] strings = area.split(",");
                holder.setText(strings[0], strings[1]);
                if (strings[0].equals(selectCode)) {
                    holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.little_blue));
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            public int getItemCount() {
                return areas.size();
            }
        };

        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with setOutsideTouchable lets a touch outside the content
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        alllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string is how the callback receives the all choice, as opposed to a
                // city name.
                mCallback.callback("");
                popupWindow.dismiss();
            }
        });
    }

    public interface Callback {
        void callback(String city);
    }

    /**
     * Row holder whose item view is itself a TextView. The two-argument setText also stores the
     * code as the view tag, which the click handlers read.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {

        public TextViewHolder(View itemView) {
            super(itemView);
        }

        public void setText(String string) {
            ((TextView) itemView).setText(string);
        }

        public void setText(String tag, String string) {
            itemView.setTag(tag);
            ((TextView) itemView).setText(string);
        }
    }
}
