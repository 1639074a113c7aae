/*
 * Decodes the image file named by the path extra into a bitmap and shows it. Each Rotate tap
 * replaces the bitmap with a copy turned 90 degrees. Save hands the current bitmap to
 * SaveBitmapTask. The task answers through passText, and only its "bitmapDone" state opens
 * DisplayActivity with the saved path and closes this screen.
 */
package com.lorvetor.newgallery.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.utils.FileUtils;
import com.lorvetor.newgallery.utils.PassTextListener;
import com.lorvetor.newgallery.utils.ToastHelper;

/**
 * Shows the image of the path extra, turns it 90 degrees per Rotate tap and saves the result,
 * which then opens in DisplayActivity.
 */
public class EditImageActivity extends AppCompatActivity implements PassTextListener {

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        ImageView imageView = findViewById(R.id.edit_image);
        String uri = getIntent().getStringExtra(getString(R.string.path));
        bitmap = BitmapFactory.decodeFile(Uri.parse(uri).getPath());
        if (bitmap == null) {
            ToastHelper.getInstance().showMessage(getApplicationContext(), getString(R.string.file_not_found));
            // An unreadable or missing file ends the screen before any button is wired.
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.edit_rotate).setOnClickListener(v -> {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Each turn makes a new filtered bitmap with width and height swapped; the shown
            // bitmap and the one saved are always this latest copy.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(bitmap);
        });
        findViewById(R.id.edit_save).setOnClickListener(v ->
                new FileUtils.SaveBitmapTask(getApplicationContext(), this).execute(bitmap));
    }

    @Override
    public void passText(String state, String path) {
        // Other states, such as "failed", leave the screen open.
        if (state.equals("bitmapDone")) {
            Intent intent = new Intent(this, DisplayActivity.class);
            intent.putExtra("PATH_INTENT_KEY", path);
            startActivity(intent);
            finish();
        }
    }
}
