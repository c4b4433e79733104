package com.garmeren.android.view;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * A list of options, each a NameValue of a label (name) and an int id (value); choosing one hands
 * its id to the listener.
 */
public class OptionListDialog {

    public interface OnOptionActionListener {
        void onOptionSelected(int id);
    }

    public static void show(FragmentActivity activity, final List<NameValue> options, final OnOptionActionListener listener) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            // Labels keep list order, so the dialog's which indexes the same option.
            labels[i] = options.get(i).name;
        }
        new AlertDialog.Builder(activity).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // value must be a Number. intValue drops fractions and the high bits of wider
                // types.
                listener.onOptionSelected(((Number) options.get(which).value).intValue());
            }
        }).show();
    }
}
