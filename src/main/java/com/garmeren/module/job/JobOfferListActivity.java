/*
 * Lets a job's owner pick one of the offers on the job and accept it. goJobOffer serialises the
 * offer comments to JSON and starts this screen with the job's chat id; onCreate decodes the list,
 * shows one text row per offer and, on a tap, asks for confirmation. acceptOffer then sends
 * subtype 1, the offer's price as cashpoints and the bidder's account id as originalid through
 * ChatProxy for that chat; a ret of 1 sets RESULT_OK and closes, anything else shows a retry
 * toast.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The job owner's list of received offers (type-28 comments: remarks in Message, price in cents in
 * PhotoID). Accepting one sets the job in progress (subtype 1) at the offered price.
 */
public class JobOfferListActivity extends DefaultActivity {
    private List<Comment> offers;
    private Long chatId;

    public static void goJobOffer(Activity act, List<Comment> offers, Integer cashPoints, Long chatId, Long followingId) {
        Intent intent = new Intent(act, JobOfferListActivity.class);
        // The list travels as a JSON string extra, which needs no Parcelable support on Comment.
        intent.putExtra("OFFERS_JSON", new Gson().toJson(offers));
        intent.putExtra("CASH_POINTS", cashPoints);
        intent.putExtra("CHAT_ID", chatId);
        intent.putExtra("FOLLOWING_ID", followingId);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.offer));
        setContentView(R.layout.activity_job_offer_list);
        // A missing extra gives 0 as the chat id.
        chatId = getIntent().getLongExtra("CHAT_ID", 0);
        // The TypeToken keeps the generic element type, so Gson builds Comment objects rather than
        // maps.
        offers = new Gson().fromJson(getIntent().getStringExtra("OFFERS_JSON"), new TypeToken<List<Comment>>() {
        }.getType());

        List<String> rows = new ArrayList<>();
        for (Comment offer : offers) {
            // The price is PhotoID in cents: 2500 gives a row like "name  $25.00" with the remarks
            // on the next line.
            rows.add(offer.getAccountName() + "  $" + String.format("%.2f", offer.PhotoID / 100f) + "\n" + offer.Message);
        }
        ListView listView = (ListView) findViewById(R.id.offer_list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(JobOfferListActivity.this)
                        .setMessage(R.string.accept_offer)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rows were built in the order of offers, so the tapped position
                                // indexes the same offer.
                                acceptOffer(offers.get(position));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    private void acceptOffer(Comment offer) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("subtype", 1));
        // The offered price becomes the job's price, and the offerer's AccountID goes out as
        // originalid.
        params.add(new NameValue("cashpoints", offer.PhotoID));
        params.add(new NameValue("originalid", offer.AccountID));
        ChatProxy.getInstance().chatApi(null, chatId, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // runOnUiThread puts setResult, finish and the toast on the main thread whatever
                // thread the callback comes on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(JobOfferListActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
