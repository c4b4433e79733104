/*
 * Shows a selectable list of goods types fetched through EventProxy for the event id given to
 * newInstance. When the submit button is pressed, it posts the chosen type's id as a
 * FormStepTypeEvent. The rows act as a single choice: a tapped row's title is kept in choose,
 * every row is rebound, and a row whose title matches choose checks its radio button and writes
 * its id to goodsType. Submitting with no goodsType shows a snackbar, and mData is refilled on the
 * UI thread from the proxy callback.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class FormStepTypeFragment extends Fragment {

    /**
     * Title of the selected row, or empty when none is selected; rows are matched against it by
     * title, not by id.
     */
    private String choose;
    private View contentView;
    private RecyclerView rcyTypeList;
    private List<Entry> mData = new ArrayList<>();
    private TypeListAdapter mAdapter;
    private Button btnSubmit;
    /**
     * Id of the selected type, written during binding and cleared when the checked row is tapped
     * again; while it is null, submitting is refused.
     */
    private Long goodsType;
    private Activity mActivity;
    /**
     * Read from the EVENT_ID argument and passed to the proxy command.
     */
    private Long event_id;

    public FormStepTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_form_step_type, container,
                false);
        // This step uses its own submit button instead of toolbar actions.
        setHasOptionsMenu(false);
        rcyTypeList = (RecyclerView) contentView.findViewById(R.id.rcy_type_lit);
        btnSubmit = (Button) contentView.findViewById(R.id.btn_submit);
        mActivity = getActivity();
        // getLong returns 0 when the key is absent.
        event_id = getArguments().getLong("EVENT_ID");
        // initAdapter must run before initData, because initData's callback calls
        // notifyDataSetChanged on mAdapter.
        initListener();
        initAdapter();
        initData();
        return contentView;

    }

    private void initAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyTypeList.setLayoutManager(layoutManager);
        // The adapter is reused when the view is recreated and is only attached to the new
        // RecyclerView.
        if (mAdapter == null) {
            mAdapter = new TypeListAdapter();
        }
        rcyTypeList.setAdapter(mAdapter);
    }

    private void initListener() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goodsType != null) {
                    EventBus.getBus().post(new FormStepTypeEvent(goodsType));
                } else {
                    Snackbar.make(btnSubmit, R.string.choose_goods_type, Snackbar.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void initData() {
        // keep only the entries without the post photo flag
        EventProxy.getInstance().command(event_id, ":", null, null, true,
                new CommandCallback() {
                    @Override
                    public void callback() {
                        // Switches to the UI thread before changing mData, so the list and the
                        // adapter are changed on the thread that draws them.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mData != null) {
                                    mData.clear();
                                }
                                List<Entry> all = getAll();
                                for (int i = 0; i < all.size(); i++) {
                                    // Each entry is cast to Event, so an entry of another type
                                    // would throw ClassCastException.
                                    Event event = (Event) all.get(i);
                                    if (event.getPostPhotoFlag() == 0) {
                                        mData.add(all.get(i));
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    private class TypeListAdapter extends RecyclerView.Adapter<TypeItemHolder> {

        @Override
        public TypeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_type_item, parent, false);
            return new TypeItemHolder(inflate);
        }

        @Override
        public void onBindViewHolder(TypeItemHolder holder, int position) {
            holder.bindData((Event) mData.get(position));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class TypeItemHolder extends BaseViewHolder<Event> {

        private final TextView tvWorkTitle;
        private final RadioButton rbnIsChoose;
        private final RoundedImageView typeIcon;

        private TypeItemHolder(View itemView) {
            super(itemView);
            tvWorkTitle = (TextView) itemView.findViewById(R.id.tv_work_title);
            rbnIsChoose = (RadioButton) itemView.findViewById(R.id.rbn_is_choose);
            typeIcon = (RoundedImageView) itemView.findViewById(R.id.type_icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the checked row clears the choice. Tapping another row only records
                    // its title, and goodsType follows when the rows rebind: tapping "Shoes" sets
                    // choose to "Shoes", then the "Shoes" row's bindData checks it and sets
                    // goodsType to its id.
                    if (rbnIsChoose.isChecked()) {
                        choose = "";
                        goodsType = null;
                    } else {
                        choose = tvWorkTitle.getText().toString();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void bindData(Event data) {
            tvWorkTitle.setText(data.getTitle());
            // The icon is loaded only when HostPhotoUrl is present.
            if (data.HostPhotoUrl != null) {
                Picasso.with(mActivity).load(data.HostPhotoUrl).into(typeIcon);
            }
            // Every row whose title equals choose is checked. With two rows titled alike, both
            // show as checked, and goodsType ends as the id of the one bound last.
            if (data.getTitle().equals(choose)) {
                rbnIsChoose.setChecked(true);
                goodsType = data.getId();
            } else {
                rbnIsChoose.setChecked(false);
            }
        }

        @Override
        public void setTileWidth(int w) {

        }
    }

    /**
     * putLong unboxes eventId, so it must not be null.
     */
    public static FormStepTypeFragment newInstance(Long eventId) {
        FormStepTypeFragment fragment = new FormStepTypeFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", eventId);
        fragment.setArguments(args);
        return fragment;
    }

}
