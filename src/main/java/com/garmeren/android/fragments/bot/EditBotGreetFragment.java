/*
 * Edits a bot's greeting. newInstance stores the current message, onCreateView copies it into the
 * text box and enables a menu that onCreateOptionsMenu replaces with a done action, and
 * getHttpParams sends the edited text back as one extrainfo entry.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public class EditBotGreetFragment extends Fragment implements GetHttpParams {
    private EditText greetMessageBox;
    private String greetMessage;

    public static EditBotGreetFragment newInstance(String gmsg) {
        EditBotGreetFragment fragment = new EditBotGreetFragment();
        // Read only once, when onCreateView fills the text box.
        fragment.greetMessage = gmsg;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_edit_bot_greet, container, false);

        // getHttpParams reads this box, so it must be called after the view exists.
        greetMessageBox = (EditText) view.findViewById(R.id.greet_msg_box);
        greetMessageBox.setText(greetMessage);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Any existing menu items are replaced by the done action.
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<NameValue> getHttpParams() {
        List<NameValue> paras = NameValue.list();
        // The text is appended to a fixed prefix: "Hi there" gives "#Bot_greetings=Hi there", and
        // an empty box sends the prefix alone.
        paras.add(new NameValue("extrainfo", "#Bot_greetings=" + greetMessageBox.getText().toString()));

        return paras;
    }
}
