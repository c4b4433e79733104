/*
 * Full-screen dialog that lists countries read from a raw JSON resource, filters them by name as
 * the user types, and reports the tapped country to a listener before closing. show passes the
 * title both directly and through the fragment arguments, and onCreate reads it back from the
 * arguments. onCreateView wires the back buttons and the search box, loads every country into
 * allCountries and copies them into the adapter's showCountries. The search watcher later rebuilds
 * showCountries from allCountries.
 */
package com.garmeren.android.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Country;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {
    private static final String TAG = "CountryPicker";

    private ImageView navBackBtn;
    private TextView navBackView;
    private SearchBox searchView;
    private RecyclerView listView;
    private CountryAdapter adapter;
    private String title;
    private CountryPickerListener listener;

    public interface CountryPickerListener {
        void onCountrySelect(Country country);
    }

    /**
     * The listener is kept only in a field, so a picker the system recreates has no listener and a
     * tap only closes it. The title also goes into the arguments so that onCreate can restore it.
     */
    public static void show(FragmentActivity activity, String title,
                            CountryPickerListener listener) {
        CountryPicker picker = new CountryPicker();
        picker.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        picker.listener = listener;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        picker.show(ft, "countrypicker");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
        // A full-screen theme without a title bar, so the dialog fills the screen.
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dial_country_picker, container, false);
        navBackBtn = (ImageView) contentView.findViewById(R.id.navbar_back_btn);
        navBackView = (TextView) contentView.findViewById(R.id.navbar_back_view);
        searchView = (SearchBox) contentView.findViewById(R.id.search_view);
        listView = (RecyclerView) contentView.findViewById(R.id.country_list_view);
        View.OnClickListener onBackClick = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CountryPicker.this.dismiss();
            }
        };
        navBackView.setOnClickListener(onBackClick);
        navBackBtn.setOnClickListener(onBackClick);

        // The title appears as the text next to the back arrow, and tapping it also closes the
        // dialog.
        navBackView.setText(title);
        // Clears focus so the search box does not start focused when the dialog opens.
        searchView.clearFocus();
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // Two or more characters filter by case-insensitive substring; for example, "an"
                // keeps any name containing "an" or "AN". An empty box restores the full list. A
                // single character leaves the current list unchanged.
                if (newText != null && newText.length() > 1) {
                    // The list is rebuilt from allCountries on each change, so the filter works
                    // both when the query narrows and when it widens.
                    adapter.showCountries.clear();
                    for (Country country : allCountries) {
                        if (country.name.toLowerCase().contains(newText.toLowerCase())) {
                            adapter.showCountries.add(country);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if (newText == null || newText.length() == 0) {
                    adapter.showCountries.clear();
                    for (Country country : allCountries) {
                        adapter.showCountries.add(country);
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });
        // Must run before the copy loop below, which iterates allCountries. The watcher above
        // reads adapter and allCountries only on later text changes, after both exist.
        loadAllCountries();
        adapter = new CountryAdapter();
        for (Country country : allCountries) {
            adapter.showCountries.add(country);
        }
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return contentView;
    }

    private class CountryAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Rows currently shown: a subset of allCountries, kept in the same order.
         */
        List<Country> showCountries = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder = new ViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.dial_country_item, parent,
                            false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // holder.data is the country last bound to this row, so a recycled row
                        // reports the country it shows now.
                        listener.onCountrySelect(holder.data);
                    }
                    CountryPicker.this.dismiss();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Positions outside the list leave the row untouched and keep its previous data.
            if (position >= 0 && position < showCountries.size()) {
                Country country = showCountries.get(position);
                holder.nameView.setText(country.name);
                // Flag asset path built from the country code and lowercased; for example, code
                // "AB" gives "flags/flag_ab.png".
                String filename = "flags/flag_" + country.code + ".png";
                holder.flagView.setImageBitmap(ImageUtil.loadAssetsImage(getContext(), filename.toLowerCase()));
                holder.data = country;
            }
        }

        @Override
        public int getItemCount() {
            return showCountries.size();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView flagView;
        Country data;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name_view);
            flagView = (ImageView) itemView.findViewById(R.id.item_flag_view);
        }

    }


    private List<Country> allCountries;

    /**
     * Reads the raw resource into a string, passes it through Util.readEncodingJson, and parses
     * the result as a JSON array of Country. The anonymous TypeToken carries the generic
     * List<Country> type that Gson needs at run time.
     */
    public void loadAllCountries() {
        try {
            InputStream in = getResources().openRawResource(R.raw.country);
            String str = FileUtil.convertStreamToString(in);
            String json = Util.readEncodingJson(str);
            // This empty list is replaced by the Gson result two lines down. On IOException the
            // method only prints the stack trace, and allCountries keeps whatever was assigned
            // before the failure.
            allCountries = new ArrayList<Country>();
            Gson gson = new Gson();
            allCountries = gson.fromJson(json, new TypeToken<List<Country>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
