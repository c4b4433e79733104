package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

/**
 * Buys diamonds (the account's CashPoints) with PayPal: shows the balance and a few packs. The pay
 * service credits the account; after a payment the balance is read again.
 */
public class PaymentActivity extends DefaultActivity {

    private static final int[] PACK_DIAMONDS = {100, 500, 1000};
    private static final float[] PACK_PRICES = {0.99f, 4.99f, 9.99f};

    private TextView balanceView;
    private PayProxy mPayProxy;

    public static void goPay(Context context) {
        context.startActivity(new Intent(context, PaymentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setActionBarTitle(getString(R.string.buy_diamonds));
        balanceView = (TextView) findViewById(R.id.balance_view);
        LinearLayout packContainer = (LinearLayout) findViewById(R.id.pack_container);
        for (int i = 0; i < PACK_DIAMONDS.length; i++) {
            final int diamonds = PACK_DIAMONDS[i];
            final float price = PACK_PRICES[i];
            Button packBtn = new Button(this);
            packBtn.setText(getString(R.string.diamond_pack, diamonds, price));
            packBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(diamonds, price);
                }
            });
            packContainer.addView(packBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        loadBalance(false);
    }

    private void loadBalance(boolean refresh) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, refresh, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && profile != null) {
                            balanceView.setText(getString(R.string.diamond_balance, profile.CashPoints));
                        }
                    }
                });
            }
        });
    }

    private void buy(int diamonds, float price) {
        mPayProxy = new PayProxy();
        PayEntry payEntry = new PayEntry();
        payEntry.description = diamonds + " " + getString(R.string.diamonds);
        payEntry.amount = price;
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.currency = "USD";
        payEntry.productID = "diamonds" + diamonds;
        mPayProxy.pay(0, this, payEntry, new PayCallback() {
            @Override
            public void payCallback(int res, String msg, Bundle bundle) {
                if (res == 1) {
                    Toast.makeText(PaymentActivity.this, R.string.paid, Toast.LENGTH_SHORT).show();
                    loadBalance(true);
                } else {
                    Toast.makeText(PaymentActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                mPayProxy.destroy();
                mPayProxy = null;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPayProxy != null) {
            mPayProxy.onActivityResult(requestCode, resultCode, data);
        }
    }
}
