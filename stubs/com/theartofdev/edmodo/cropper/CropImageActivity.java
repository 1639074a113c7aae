// Stand-in for Android-Image-Cropper (not served): shows the image with a movable crop rectangle
// (first the central half); Crop writes that part as JPEG to the cache and returns its uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvetor.newgallery.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes the image at the source uri, shows it with a crop rectangle the user can drag, and on
 * the crop button writes that region as JPEG to the cache directory, returning its file uri as the
 * result; any failure finishes with the library's error result code.
 */
public class CropImageActivity extends Activity {
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropView = findViewById(R.id.crop_image_view);
        findViewById(R.id.crop_button).setOnClickListener(v -> crop());
        findViewById(R.id.crop_cancel_button).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("not an image: " + source);
            cropView.setBitmap(bitmap);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void crop() {
        Rect r = cropView.crop;
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(cropView.bitmap, r.left, r.top, r.width(), r.height())
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            fail(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }

    private void fail(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e));
        finish();
    }

    /** Draws the bitmap fitted into the view and the crop rectangle (bitmap pixels) over it. */
    public static class CropView extends View {
        final Rect crop = new Rect();
        Bitmap bitmap;
        private final Matrix matrix = new Matrix();
        private final Paint paint = new Paint();
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
        }

        void setBitmap(Bitmap b) {
            bitmap = b;
            int w = b.getWidth(), h = b.getHeight();
            crop.set(w / 4, h / 4, w - w / 4, h - h / 4);
            invalidate();
        }

        private float scale() {
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null || getWidth() == 0) return;
            float s = scale();
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
            canvas.drawBitmap(bitmap, matrix, null);
            RectF r = new RectF(crop);
            matrix.mapRect(r);
            canvas.drawRect(r, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (bitmap == null || getWidth() == 0) return false;
            // Only ACTION_MOVE changes the crop, by shifting it within the bitmap, so the window
            // keeps its starting size, unlike the library's crop view, where its edges and corners
            // can be dragged to resize it.
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                float s = scale();
                int dx = Math.round((e.getX() - lastX) / s), dy = Math.round((e.getY() - lastY) / s);
                dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                crop.offset(dx, dy);
                lastX += dx * s;
                lastY += dy * s;
                invalidate();
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = e.getX();
                lastY = e.getY();
            }
            return true;
        }
    }
}
