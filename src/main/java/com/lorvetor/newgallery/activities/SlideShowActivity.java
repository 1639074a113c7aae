/*
 * Full-screen slideshow over a list of media passed in through PendingItems. A PausableProgressBar
 * times each slide: when it finishes, the ViewPager moves to the next page and the timer restarts,
 * stopping at the last page. Touches pause and resume the timer, and tapping a page toggles the
 * pause. Selecting a page hands the list to VideoActivity. On exit, the current position is
 * broadcast under the scroll_position action.
 */
package com.lorvetor.newgallery.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.adapters.ImagePagerAdapter;
import com.lorvetor.newgallery.anim.PausableProgressBar;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.ItemActionListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.WindowUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SlideShowActivity extends AppCompatActivity implements PausableProgressBar.Callback, ItemActionListener {

    private long touchDownTime = 0;
    private long longPressThreshold = 500;
    /**
     * Static, so the last value parsed in onCreate is shared by every instance.
     */
    private static long delayMillis = 3000;
    private PausableProgressBar progressBar;
    private boolean paused = false;
    private int position;
    private ViewPager viewPager;
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();
    private ImagePagerAdapter slideAdapter;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN pauses and returns false so the pager still receives the gesture.
            // ACTION_UP resumes and consumes the event only for a hold longer than
            // longPressThreshold; for example, down at 1000 ms and up at 1700 ms gives 700 > 500,
            // so it returns true.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownTime = System.currentTimeMillis();
                    progressBar.pauseProgress();
                    return false;
                }

                case MotionEvent.ACTION_UP: {
                    long now = System.currentTimeMillis();

                    progressBar.resumeProgress();
                    return longPressThreshold < now - touchDownTime;
                }
            }

            return false;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        progressBar = findViewById(R.id.p_bar);
        viewPager = findViewById(R.id.view_pager_ss);

        progressBar.setDuration(delayMillis);

        slideAdapter = new ImagePagerAdapter(this, mediaItems, this);
        viewPager.setAdapter(slideAdapter);
        // position comes from the intent (or the saved state) and is -1 when the extra is absent.
        viewPager.setCurrentItem(position);
        progressBar.setCallback(this);
        viewPager.setOnTouchListener(touchListener);
        progressBar.startProgress();
        // Clears any earlier listeners so that only the one below updates position.
        viewPager.clearOnPageChangeListeners();
        // position follows the page shown, also after a swipe, so the timer and back go on from it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                position = page;
            }
        });

        ImageView backButton = findViewById(R.id.slide_back);
        backButton.bringToFront();
    }

    /**
     * Toggles between pause and resume; the paused flag tracks only these taps, not touch pauses.
     */
    @Override
    public void onPositionClick(int position) {
        if (progressBar != null) {
            if (paused) {
                progressBar.resumeProgress();
                paused = false;
            } else {
                progressBar.pauseProgress();
                paused = true;
            }
        }
    }

    @Override
    public void onPositionLongClick(int position) {

    }

    /**
     * Pauses the timer and hands the whole list through PendingItems, because only the index goes
     * in the intent.
     */
    @Override
    public void onPositionSelected(int position) {
        if (progressBar != null) {
            progressBar.pauseProgress();
        }

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(getString(R.string.position), position);
        // VideoActivity takes its list from PendingItems.
        PendingItems.setItems(mediaItems);
        startActivity(intent);
    }

    @Override
    public void onProgressStart() {

    }

    @Override
    public void onProgressFinished() {
        // Advances only while a next page exists. With 5 items, position 3 moves to 4, and at 4
        // the show stops.
        if (position < mediaItems.size() - 1) {
            progressBar.setDuration(delayMillis);
            // The pre-increment updates the field before the page changes; onPageSelected then
            // sets the same value.
            viewPager.setCurrentItem(++position);
            progressBar.startProgress();
        }
    }

    public void left(View v) {

    }

    public void right(View v) {
        if (progressBar != null) {
            progressBar.finishProgress(true);
        }
    }

    public void skip(View v) {
        progressBar.finishProgress(true);

    }

    public void Back(View v) {
        // The broadcast action and the extra key are the same string resource.
        Intent intent = new Intent(getString(R.string.scroll_position));
        intent.putExtra(getString(R.string.scroll_position), position);
        sendBroadcast(intent);
        overridePendingTransition(R.anim.push_in_from_right, R.anim.push_out_to_left);

        finish();
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent(getString(R.string.scroll_position));
        intent.putExtra(getString(R.string.scroll_position), position);
        sendBroadcast(intent);
        overridePendingTransition(R.anim.push_in_from_right, R.anim.push_out_to_left);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_show);
        try {
            // The preference is stored as a string. For example, "50" becomes 100 after the floor
            // below. Text that is not a number throws, which resets the delay to 3000 and shows a
            // toast.
            delayMillis = Long.parseLong(PreferenceManager
                    .getDefaultSharedPreferences(SlideShowActivity.this).getString("slide_time", "3000"));
            if (delayMillis < 100) {
                delayMillis = 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
            delayMillis = 3000;
            Toast.makeText(this, "Only Numeric Will Work", Toast.LENGTH_SHORT).show();
        }

        if (null != getIntent()) {
            position = getIntent().getIntExtra(getString(R.string.position), -1);
            // A recreated screen goes on from the position saved in onSaveInstanceState.
            if (savedInstanceState != null)
                position = savedInstanceState.getInt(getString(R.string.position), position);
            // Otherwise the list stays empty.
            if (PendingItems.hasItems()) {
                mediaItems = PendingItems.takeItems();
            }
        } else finish();

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.progressBar = null;
        this.viewPager = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_COMPLETE);
        System.gc();

    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.hideSystemUi(getWindow());
        if (progressBar != null) {
            progressBar.resumeProgress();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(getString(R.string.position), position);

        // Puts the list back into PendingItems so the recreated activity can take it again in
        // onCreate.
        PendingItems.setItems(mediaItems);
    }

    public void reverse(View v) {
        progressBar.pauseProgress();
        viewPager.setCurrentItem(position - 1);

    }
}
