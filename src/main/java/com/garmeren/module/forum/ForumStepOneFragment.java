/*
 * First step of creating a forum topic: collects a title and a body. When the next action is
 * picked and both fields are non-blank, they are posted trimmed as a ForumStepOneEvent on the
 * event bus. Blank input instead shows a short message asking for the title first, then the body.
 */
package com.garmeren.module.forum;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;

public class ForumStepOneFragment extends Fragment {

    private View contentView;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private FragmentActivity mActivity;

    public ForumStepOneFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.forum_topic_step, container, false);
        // Needed so this fragment's onCreateOptionsMenu and onOptionsItemSelected are called and
        // the next action appears.
        setHasOptionsMenu(true);
		mActivity = getActivity();
		titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
		contentEditBox = (EditText) contentView.findViewById(R.id.content_edit_box);
		return contentView;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_action_next, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_next) {
			// Both checks use trimmed text, so a field holding only spaces counts as empty.
			if (!TextUtils.isEmpty(titleEditBox.getText().toString().trim()) && !TextUtils.isEmpty(contentEditBox.getText().toString().trim())){
				EventBus.getBus().post(new ForumStepOneEvent(titleEditBox.getText().toString().trim(),contentEditBox.getText().toString().trim()));
			}else {
				// When both fields are empty, only the title prompt is shown.
				if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
					Snackbar.make(contentEditBox,R.string.enter_title,Snackbar.LENGTH_SHORT).show();
				}else {
					Snackbar.make(contentEditBox,R.string.enter_content,Snackbar.LENGTH_SHORT).show();
				}
			}
		}
		// The super result is returned for every item, including the next action handled above.
		return super.onOptionsItemSelected(item);
	}

    /**
     * @return A new instance of fragment ForumStepOneFragment.
     */
    public static Fragment newInstance() {
        ForumStepOneFragment fragment = new ForumStepOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
