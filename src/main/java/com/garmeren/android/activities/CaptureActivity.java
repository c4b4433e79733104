package com.garmeren.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garmeren.android.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * Reads the QR code in a chosen picture (there is no camera preview here) and returns its text as
 * the String extra "result".
 */
public class CaptureActivity extends PickPhotoActivity {

    @Override
    protected void deliver(String[] paths) {
        Bitmap bitmap = BitmapFactory.decodeFile(paths[0]);
        new File(paths[0]).delete();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("result", text));
                finish();
                return;
            } catch (NotFoundException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, R.string.tip_no_qr_code, Toast.LENGTH_SHORT).show();
        finish();
    }
}
