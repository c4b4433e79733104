/*
 * Shows the account settings page and wires its four buttons. Three of them open AccountActivity
 * with the matching mode constant. Sign-out logs out through ActivityHelper.logoutLocal and then
 * finishes the host activity.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.activities.AccountActivity;
import com.garmeren.android.activities.helper.ActivityHelper;

/**
 * The account's settings: edit the profile, change the password, invite contacts, sign out.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The mode constant passed to AccountActivity.go is all that differs between the three
        // account buttons.
        contentView.findViewById(R.id.change_userinfo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.go(getActivity(), AccountActivity.UPDATE_USERINFO);
            }
        });
        contentView.findViewById(R.id.change_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.go(getActivity(), AccountActivity.UPDATE_PASSWORD);
            }
        });
        contentView.findViewById(R.id.invite_contacts_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.go(getActivity(), AccountActivity.INVITE_CONTACTS);
            }
        });
        contentView.findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local logout runs before the host activity is finished, so it still gets a
                // live activity as its context.
                ActivityHelper.logoutLocal(getActivity());
                getActivity().finish();
            }
        });
        return contentView;
    }
}
