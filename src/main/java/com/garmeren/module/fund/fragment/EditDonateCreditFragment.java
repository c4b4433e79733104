/*
 * Collects a donor's card details for a donation step and keeps a local list of previously entered
 * cards. A Stripe CardInputWidget holds the number, expiry and CVC, while plain fields hold name,
 * zip and a country chosen from a picker. The inner collection class keeps each card in
 * SharedPreferences, and the RecyclerView below the form lists the stored numbers. Tapping a
 * number refills the form from preferences, and tapping its remove view deletes it. The host is
 * expected to call validateCard, then read the getters or call saveInfo; the Next menu item only
 * hides the keyboards.
 */
package com.garmeren.module.fund.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Country;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.CountryPicker;
import com.stripe.android.view.CardInputWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditDonateCreditFragment extends Fragment {

    private CardInputWidget cardInputWidget;
    private EditText nameEditBox;
    private EditText zipEditBox;
    private TextView countryEditBox;
    private View countrySelectBtn;
    private RecyclerView cardListView;
    private ActionBar actionBar;
    /**
     * Adapter rows read this list by position. onCreateView replaces it with a fresh copy from
     * preferences, and row removal edits it directly, so it and the stored set must change
     * together.
     */
    private List<String> numberList = new ArrayList<>();

    /**
     * Stores card data in the "credit_card_info" preferences file. The set under "number_list"
     * names every card, and each card's values sit under keys built from its number plus a suffix,
     * so number N uses N_month, N_year, N_cvc, N_name, N_zip and N_country.
     */
    private class CreditCardCollection {

        public void saveCreditCardInfo() {
            SharedPreferences settings = getContext().getSharedPreferences("credit_card_info", 0);
            SharedPreferences.Editor editor = settings.edit();
            // The stored set is copied into a new HashSet before it is changed, because the
            // instance returned by getStringSet should not be modified in place.
            Set<String> set = new HashSet<String>(settings.getStringSet("number_list", new HashSet<String>()));
            // getCard() is dereferenced with no null check. validateCard is the only place that
            // checks it, so call saveInfo only after validateCard returns null.
            String number = cardInputWidget.getCard().getNumber();
            // If the number is already saved, the set keeps one entry and the per-card values
            // below overwrite the old ones.
            set.add(number);
            editor.putStringSet("number_list", set);
            editor.putInt(number + "_month", cardInputWidget.getCard().getExpMonth());
            editor.putInt(number + "_year", cardInputWidget.getCard().getExpYear());
            editor.putString(number + "_cvc", cardInputWidget.getCard().getCVC());
            // An empty field is still written as "", so a resave of the same number clears an old
            // name rather than leaving it behind. The zip and country blocks follow the same rule.
            if (!TextUtils.isEmpty(nameEditBox.getText().toString())) {
                editor.putString(number + "_name", nameEditBox.getText().toString());
            } else {
                editor.putString(number + "_name", "");
            }
            if (!TextUtils.isEmpty(zipEditBox.getText().toString())) {
                editor.putString(number + "_zip", zipEditBox.getText().toString());
            } else {
                editor.putString(number + "_zip", "");
            }
            if (!TextUtils.isEmpty(countryEditBox.getText().toString())) {
                editor.putString(number + "_country", countryEditBox.getText().toString());
            } else {
                editor.putString(number + "_country", "");
            }
            // commit writes synchronously on the calling thread.
            editor.commit();
        }

        /**
         * Fills the form from preferences instead of returning data. Missing keys fall back to
         * month 0, year 0 and empty strings.
         */
        public void getCreditCardInfo(String number) {
            SharedPreferences settings = getContext().getSharedPreferences("credit_card_info", 0);
            cardInputWidget.setCardNumber(number);
            cardInputWidget.setExpiryDate(settings.getInt(number + "_month", 0),
                    settings.getInt(number + "_year", 0));
            cardInputWidget.setCvcCode(settings.getString(number + "_cvc", ""));

            nameEditBox.setText(settings.getString(number + "_name", ""));
            zipEditBox.setText(settings.getString(number + "_zip", ""));
            countryEditBox.setText(settings.getString(number + "_country", ""));
        }


        public List<String> getNumberList() {
            SharedPreferences settings = getContext().getSharedPreferences("credit_card_info", 0);
            // List order follows the set's iteration order, not the order in which cards were
            // saved.
            Set<String> set = settings.getStringSet("number_list", new HashSet<String>());
            List<String> list = new ArrayList<>();
            list.addAll(set);
            return list;
        }

        /**
         * Drops the number from the set and deletes all six per-card keys in one commit. An
         * unknown number leaves the set as it was, and the removals do nothing.
         */
        public void removeCreditCardInfo(String number) {
            SharedPreferences settings = getContext().getSharedPreferences("credit_card_info", 0);
            SharedPreferences.Editor editor = settings.edit();
            Set<String> set = new HashSet<String>(settings.getStringSet("number_list", new HashSet<String>()));
            set.remove(number);
            editor.putStringSet("number_list", set);
            editor.remove(number + "_month");
            editor.remove(number + "_year");
            editor.remove(number + "_cvc");
            editor.remove(number + "_name");
            editor.remove(number + "_country");
            editor.remove(number + "_zip");
            editor.commit();
        }
    }

    /**
     * Both click listeners read the number field at click time, so a recycled holder always acts
     * on the number it was last bound to.
     */
    private class CardInfoHolder extends RecyclerView.ViewHolder {
        TextView textView;
        View removeBtn;
        String number;
        public CardInfoHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.text_view);
            removeBtn = itemView.findViewById(R.id.remove_view);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCollection.removeCreditCardInfo(number);
                    // Updating the in-memory list keeps the adapter in step without rereading
                    // preferences. notifyDataSetChanged then rebinds every row.
                    numberList.remove(number);
                    cardListView.getAdapter().notifyDataSetChanged();
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCollection.getCreditCardInfo(number);
                }
            });
        }

        public void bindData(String number) {
            this.number = number;
            textView.setText(number);
        }
    }

    /**
     * Every method of the collection calls getContext(), so it can be used only while the fragment
     * is attached.
     */
    private CreditCardCollection mCollection = new CreditCardCollection();

    public static EditDonateCreditFragment newInstance() {
        return new EditDonateCreditFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_edit_donate_credit, container, false);
        cardInputWidget = (CardInputWidget)contentView.findViewById(R.id.card_input_widget);
        nameEditBox = (EditText)contentView.findViewById(R.id.name_edit_box);
        zipEditBox = (EditText)contentView.findViewById(R.id.zip_edit_box);
        countryEditBox = (TextView)contentView.findViewById(R.id.country_edit_box);
        countrySelectBtn = contentView.findViewById(R.id.country_select_btn);
        countrySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPicker.show(getActivity(), "Select Country", new CountryPicker.CountryPickerListener() {
                    @Override
                    public void onCountrySelect(Country country) {
                        // Only the country's name is kept, as the text that saveCreditCardInfo and
                        // getCountry later read.
                        countryEditBox.setText(country.name);
                    }
                });
            }
        });
        cardListView = (RecyclerView)contentView.findViewById(R.id.history_list_view);
        cardListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Loaded once per view creation. saveInfo does not add to this list, so a newly saved card
        // shows only after the view is recreated.
        numberList = mCollection.getNumberList();
        cardListView.setAdapter(new RecyclerView.Adapter<CardInfoHolder>() {
            @Override
            public CardInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.credit_card_info_tile, parent, false);
                return new CardInfoHolder(itemView);
            }

            @Override
            public void onBindViewHolder(CardInfoHolder holder, int position) {
                holder.bindData(numberList.get(position));
            }

            @Override
            public int getItemCount() {
                return numberList.size();
            }
        });
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the Next action from this menu resource, dropping items that
        // other menu sources added.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // The result of the superclass is returned, so the event is not marked handled here
            // and other handlers still get Next.
            SystemUtil.hideSoftKeyboard(nameEditBox);
            SystemUtil.hideSoftKeyboard(zipEditBox);
            // These strings must match private field names inside CardInputWidget. If one is
            // absent, getPrivateView returns null, and that null is passed on to hideSoftKeyboard.
            SystemUtil.hideSoftKeyboard(getPrivateView("mCardNumberEditText"));
            SystemUtil.hideSoftKeyboard(getPrivateView("mCvcNumberEditText"));
            SystemUtil.hideSoftKeyboard(getPrivateView("mExpiryDateEditText"));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the input is acceptable, otherwise a message to show. The name is checked
     * first, so an empty name is reported even with a valid card. Zip and country are never
     * checked.
     */
    public String validateCard() {
        if (TextUtils.isEmpty(nameEditBox.getText().toString())) {
            return "Enter Full Name";
        }
        if (cardInputWidget.getCard() != null && cardInputWidget.getCard().validateCard()) {
            return null;
        }
        return "Enter correct card info";
    }

    /**
     * These card getters read the live widget and assume getCard() is not null, which holds only
     * after validateCard has returned null.
     */
    public String getNumber() {
        return cardInputWidget.getCard().getNumber();
    }

    public Integer getExpiredYear() {
        return cardInputWidget.getCard().getExpYear();
    }

    public Integer getExpiredMonth() {
        return cardInputWidget.getCard().getExpMonth();
    }

    public String getCVC() {
        return cardInputWidget.getCard().getCVC();
    }

    public String getName() {
        return nameEditBox.getText().toString();
    }

    public String getCountry() {
        return countryEditBox.getText().toString();
    }

    public String getZipcode() {
        return zipEditBox.getText().toString();
    }

    public void saveInfo() {
        mCollection.saveCreditCardInfo();
    }

    // Reads a private text field of the card widget via reflection; null if it cannot be accessed
    private TextView getPrivateView(String fieldName) {
        TextView result = null;
        try {
            // getDeclaredField searches only the widget's exact runtime class, not its
            // superclasses.
            Field field = cardInputWidget.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            result = (TextView)field.get(cardInputWidget);
        } catch (NoSuchFieldException nsfe) {
            // Both failures are only logged, so the method returns null.
            nsfe.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return result;
    }
}
