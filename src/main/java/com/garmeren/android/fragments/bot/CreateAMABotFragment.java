/*
 * Builds a form for creating a bot with a title and an optional bot menu, and turns it into HTTP
 * parameters: onCreateView binds the title box and the checkbox and turns on the options menu,
 * onCreateOptionsMenu replaces that menu with a single next action, and getHttpParams reads the
 * two views.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public class CreateAMABotFragment extends Fragment implements GetHttpParams {
    private EditText titleBox;
    private CheckBox botMenuCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_create_amabot, container, false);

        // getHttpParams reads these two fields, so it may only be called after this view has been
        // created.
        titleBox = (EditText) view.findViewById(R.id.title_box);
        botMenuCheckBox = (CheckBox) view.findViewById(R.id.bot_menu_checkbox);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already in the menu with the single next action.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<NameValue> getHttpParams() {
        // Nothing is validated here: the title is sent even when empty, and the "#Bot_menu"
        // extrainfo entry is added only when the box is checked.
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("title", titleBox.getText().toString()));
        if (botMenuCheckBox.isChecked()) {
            paras.add(new NameValue("extrainfo", "#Bot_menu"));
        }

        return paras;
    }
}
