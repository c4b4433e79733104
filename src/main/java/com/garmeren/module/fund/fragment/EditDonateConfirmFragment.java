/*
 * Shows a read-only summary of the donation and card details handed in through bindData, then
 * signals confirmation by posting a ConfirmStripeEvent on the app's event bus. The summary text is
 * built once in onCreateView, so bindData must be called before the view is created. The event
 * carries no data, so whatever handles it has to get the values some other way. The options menu
 * is emptied for this step.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.fund.event.ConfirmStripeEvent;

public class EditDonateConfirmFragment extends Fragment {

    private TextView stripeConfirmTag;
    private String title;
    private TextView amountView;
    private TextView nameView;
    private TextView expDateView;
    private TextView creditNoView;
    private TextView cvcView;
    private TextView countryView;
    private TextView zipView;
    private TextView descriptionView;
    private View confirmBtn;

    private Integer amount;
    private String name;
    private String description;
    private String creditNo;
    private Integer expMonth;
    private Integer expYear;
    private String cvc;
    private String country;
    private String zip;
    private ActionBar actionBar;

    public static EditDonateConfirmFragment newInstance(String title) {
        EditDonateConfirmFragment fragment = new EditDonateConfirmFragment();
        fragment.title = title;
        return fragment;
    }

    /**
     * Only stores the values. Nothing is displayed until onCreateView builds the texts from them,
     * and calling this later does not update views that already exist.
     */
    public void bindData(Integer amount, String name, String description, String creditNo, Integer expMonth, Integer expYear, String cvc, String country, String zip) {
        this.name = name;
        this.description = description;
        this.amount = amount;
        this.creditNo = creditNo;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.country = country;
        this.zip = zip;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_edit_donate_confirm, container, false);
        amountView = (TextView) contentView.findViewById(R.id.amount_info_view);
        nameView = (TextView) contentView.findViewById(R.id.name_info_view);
        creditNoView = (TextView) contentView.findViewById(R.id.credit_info_view);
        expDateView = (TextView) contentView.findViewById(R.id.exp_info_view);
        cvcView = (TextView) contentView.findViewById(R.id.cvc_info_view);
        countryView = (TextView) contentView.findViewById(R.id.country_info_view);
        zipView = (TextView) contentView.findViewById(R.id.zip_info_view);
        descriptionView = (TextView) contentView.findViewById(R.id.description_info_view);
        stripeConfirmTag = (TextView) contentView.findViewById(R.id.stripe_confirm_tag);
        stripeConfirmTag.setText(title);
        confirmBtn = contentView.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event with no payload is posted on each click, so repeated taps post
                // repeated events.
                EventBus.getBus().post(new ConfirmStripeEvent());
            }
        });

        // Each row is the view's hint, a space and the value. For example, hint "Amount:" and
        // amount 25 give "Amount: 25". Amount is always written, so a null amount shows as "null".
        amountView.setText(amountView.getHint() + " " + amount);
        // Text fields are written only when non-empty. Otherwise the view keeps what the layout
        // gives it.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(nameView.getHint() + " " + name);
        }
        if (!TextUtils.isEmpty(creditNo)) {
            creditNoView.setText(creditNoView.getHint() + " " + creditNo);
        }
        // The expiry is always written as month, " / ", then year. For example, 3 and 27 give "3 /
        // 27".
        expDateView.setText(expDateView.getHint() + " " + expMonth + " / " + expYear);
        if (!TextUtils.isEmpty(cvc)) {
            cvcView.setText(cvcView.getHint() + " " + cvc);
        }
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(descriptionView.getHint() + " " + description);
        }
        if (!TextUtils.isEmpty(country)) {
            countryView.setText(countryView.getHint() + " " + country);
        }
        if (!TextUtils.isEmpty(zip)) {
            zipView.setText(zipView.getHint() + " " + zip);
        }
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and nothing is inflated, so this step has no actions.
        menu.clear();
    }
}
