/*
 * Screen where the user types a team name and confirms with the done action, which runs a
 * CreateTeamTask. When the task reports the created team, a CreateTeamEvent is posted on the bus
 * and the screen closes. createTeam launches it from another activity.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;

public class CreateTeamActivity extends DefaultActivity {
    private CreateTeamTask mTask;

    private EditText teamNameTextBox;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setActionBarTitle("Create Teams");
        setContentView(R.layout.activity_create_team);
        teamNameTextBox = findViewById(R.id.team_name_text_box);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        else if(item.getItemId() == R.id.action_done){
            // An empty name only shows a toast, and no task is created.
            if(!TextUtils.isEmpty(teamNameTextBox.getText().toString())){
                // The task is built once and reused, so a retry after a failure calls start() on
                // the same instance and keeps its finished steps. The name is read only here, so
                // edits made after the first attempt are not sent.
                if(mTask == null){
                    mTask = new CreateTeamTask(this, teamNameTextBox.getText().toString(), new CreateTeamTask.CreateCallback() {
                        @Override
                        public void callback(Event team) {
                            // CreateTeamTask delivers this through runOnUiThread, so the post and
                            // finish run on the UI thread.
                            EventBus.getBus().post(new CreateTeamEvent(team));
                            CreateTeamActivity.this.finish();
                        }
                    });
                }
                mTask.start();
            }
            else{
                Toast.makeText(this, "Please enter team name.", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts this screen from the given activity without extras.
     */
    public static void createTeam(Activity activity){
        Intent i = new Intent(activity, CreateTeamActivity.class);
        activity.startActivity(i);
    }
}
