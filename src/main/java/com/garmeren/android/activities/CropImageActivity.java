package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;

import java.io.File;

/**
 * Makes a chosen photo the account's head icon: its centre square, 320 pixels wide, is uploaded
 * to "profile/<account id>" on the profile domain, where FaceLoader looks, and
 * ChangedHeadIconEvent tells the screens showing it.
 */
public class CropImageActivity extends PickPhotoActivity {
    private static final int SIZE = 320;

    private ProgressDialog progress;

    public static void cropImage(Activity activity, Long accountId, String currentUrl) {
        activity.startActivity(new Intent(activity, CropImageActivity.class).putExtra("accountId", accountId));
    }

    @Override
    protected void deliver(String[] paths) {
        final Long accountId = getIntent().getLongExtra("accountId", 0L);
        Bitmap source = BitmapFactory.decodeFile(paths[0]);
        new File(paths[0]).delete();
        if (source == null) {
            Toast.makeText(this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        File icon = FileUtil.getFile("picture", "head" + accountId + ".jpg");
        FileUtil.saveBitmap(Bitmap.createScaledBitmap(square, SIZE, SIZE, true), icon);
        progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        new TransferMgr(this, TransferConfig.get().getProfileDomain()).upload("profile/" + accountId, icon.getAbsolutePath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                new File(path).delete();
                FaceLoader.removeFaceCache(CropImageActivity.this, accountId);
                EventBus.getBus().post(new ChangedHeadIconEvent());
                progress.dismiss();
                finish();
            }

            @Override
            public void onFailure(Long id) {
                progress.dismiss();
                Toast.makeText(CropImageActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
