package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.module.wepro.fragment.ItemAboutBioFragment;
import com.garmeren.module.wepro.fragment.ItemAboutIndustryFragment;
import com.garmeren.module.wepro.fragment.ItemAboutInterestFragment;
import com.garmeren.module.wepro.fragment.ItemAboutLinkFragment;
import com.garmeren.module.wepro.fragment.ItemAboutLookingFragment;
import com.garmeren.module.wepro.fragment.ItemAboutMeetFragment;
import com.garmeren.module.wepro.fragment.ItemAboutOrganizationsFragment;
import com.garmeren.module.wepro.fragment.ItemAboutProfileInfoFragment;

/**
 * Edits one section of a WePro profile: the photoId of the section's chat picks the editor
 * (1 interests, 2 bio, 3 looking for, 4 meet styles, 5 industry, 6 organisations, 7 education,
 * 8 job, 9 name, 10-12 links). The list editors (3, 4, 5) save when Done here is pressed.
 */
public class ChangeItemActivity extends DefaultActivity {

    private int photoId;

    public static void newInstance(Activity activity, Long fid, Long cid, Integer photoId) {
        Intent intent = new Intent(activity, ChangeItemActivity.class);
        intent.putExtra("fid", fid);
        intent.putExtra("cid", cid);
        intent.putExtra("photoId", photoId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        long fid = getIntent().getLongExtra("fid", 0);
        long cid = getIntent().getLongExtra("cid", 0);
        photoId = getIntent().getIntExtra("photoId", 0);
        Fragment fragment;
        int title;
        switch (photoId) {
            case 1:
                fragment = ItemAboutInterestFragment.newInstance(fid, cid);
                title = R.string.h18_item_interests;
                break;
            case 2:
                fragment = ItemAboutBioFragment.newInstance(fid, cid);
                title = R.string.h18_item_bio;
                break;
            case 3:
                fragment = ItemAboutLookingFragment.newInstance(fid, cid);
                title = R.string.h18_item_looking;
                break;
            case 4:
                fragment = ItemAboutMeetFragment.newInstance(fid, cid);
                title = R.string.h18_item_meet;
                break;
            case 5:
                fragment = ItemAboutIndustryFragment.newInstance(fid, cid);
                title = R.string.h18_item_industry;
                break;
            case 6:
            case 7:
                fragment = ItemAboutOrganizationsFragment.newInstance(fid, cid, photoId);
                title = photoId == 6 ? R.string.h18_item_organizations : R.string.h18_item_education;
                break;
            case 8:
            case 9:
                fragment = ItemAboutProfileInfoFragment.newInstance(fid, cid, photoId);
                title = photoId == 8 ? R.string.h18_item_job : R.string.h18_item_name;
                break;
            default:
                fragment = ItemAboutLinkFragment.newInstance(fid, cid, photoId);
                title = R.string.h18_item_link;
                break;
        }
        setActionBarTitle(getString(title));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (photoId >= 3 && photoId <= 5) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done && photoId >= 3 && photoId <= 5) {
            EventBus.getBus().post(new ItemChangedRefresh());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
