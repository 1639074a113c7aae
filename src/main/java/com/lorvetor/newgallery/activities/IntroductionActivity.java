/*
 * Shows an onboarding pager whose pages are built from three parallel resource arrays of icons,
 * titles and hints, with a circle indicator bound to the same pager. While the user scrolls, the
 * page-change listener blends the background between neighbouring entries of the landing_bg colour
 * array. ParallaxPageTransformer slides and fades each page's image, title and hint. Every
 * transform goes through applyAlpha and applyTranslationX, which do nothing while animationSaved
 * is true; that flag is kept across instance-state save and restore. The skip/done handler stores
 * "FirstTime" as true, opens MainActivity and finishes.
 */
package com.lorvetor.newgallery.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.utils.CirclePageIndicator;
import com.lorvetor.newgallery.utils.ColorBlender;
import com.lorvetor.newgallery.utils.FavoritesManager;

public class IntroductionActivity extends AppCompatActivity {

  private Button skipButton;
  private boolean animationSaved = false;

  /**
   * Apply alpha animation to the view
   *
   * @param view  View
   * @param alpha float
   */
  private void applyAlpha(View view, float alpha) {
    // When animationSaved is true the view keeps whatever alpha it already has.
    if (!animationSaved) {
      view.setAlpha(alpha);
    }
  }

  /**
   * Apply translation on X-axis to view
   *
   * @param view         View
   * @param translationX float
   */
  private void applyTranslationX(View view, float translationX) {
    if (!animationSaved) {
      view.setTranslationX(translationX);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sets a translucent status bar so the coloured background can show behind it.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    setContentView(R.layout.activity_introduction);
    ViewPager pager = findViewById(R.id.pager);
    // getCount uses the length of the icons array, and instantiateItem indexes the title and hint
    // arrays at the same position, so those two arrays need at least as many entries as icons.
    pager.setAdapter(new IntroPagerAdapter(R.array.icons, R.array.titles, R.array.hints));

    CirclePageIndicator indicator =
            findViewById(R.id.indicator);
    indicator.setViewPager(pager);
    skipButton = findViewById(R.id.skip);

    // Passing true reverses the drawing order of pages, so the transformer's offsets are drawn in
    // the reversed order.
    pager.setPageTransformer(true, new ParallaxPageTransformer());
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        View backgroundView = findViewById(R.id.landing_background);
        int[] colors = getResources().getIntArray(R.array.landing_bg);
        ColorBlender blender = new ColorBlender();

        // The modulo keeps both indices in range when there are more pages than colours. With four
        // colours, position 1 and offset 0.25 blends colors[1] toward colors[2] at fraction 0.25,
        // and position 3 blends toward colors[0].
        blender.setFromColor(colors[position % colors.length]).
                setToColor(colors[(position + 1) % colors.length]).setFraction(positionOffset);

        backgroundView.setBackgroundColor(blender.getBlendedColor());

        // onPageScrolled reports the left-hand page, so position 3, the fourth page, switches the
        // button label to "done" once that page is settled or is being scrolled away from.
        if (position == 3) {
          skipButton.setText(R.string.done);
        }
      }
    });
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // The flag falls back to false when the key is absent.
    if (savedInstanceState != null) {
      animationSaved = savedInstanceState.getBoolean("SliderAnimationSavingState", false);
    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      outState.putBoolean("SliderAnimationSavingState", animationSaved);
    }

    super.onSaveInstanceState(outState);
  }

  /**
   * Skip/Done button click handler
   *
   * @param view View
   */
  public void skipDone(View view) {
    // Storing "FirstTime" as true records that the introduction has been completed before leaving
    // for MainActivity.
    FavoritesManager.getPrefs(IntroductionActivity.this).edit().putBoolean("FirstTime", true).apply();
    startActivity(new Intent(getApplicationContext(), MainActivity.class));
    finish();
  }

  /**
   * Builds each page from the three array resource ids passed in, indexing all of them by page
   * position.
   */
  private class IntroPagerAdapter extends PagerAdapter {

    private int drawableArrayId;
    private int titleArrayId;
    private int hintArrayId;


    IntroPagerAdapter(int drawableId, int titleId, int hintId) {
      drawableArrayId = drawableId;
      titleArrayId = titleId;
      hintArrayId = hintId;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Drawables need a TypedArray. It is recycled right after the single drawable is read, and
      // the drawable stays usable afterwards.
      TypedArray drawables = getResources().obtainTypedArray(drawableArrayId);
      Drawable drawable =
              drawables.getDrawable(position);
      drawables.recycle();
      String titleText = getResources().getStringArray(titleArrayId)[position];
      String hintText = getResources().getStringArray(hintArrayId)[position];
      View view = getLayoutInflater().inflate(R.layout.viewpager_item, container, false);
      ImageView imageView = view.findViewById(R.id.landing_img_slide);
      TextView titleTextView = view.findViewById(R.id.landing_txt_title);
      TextView hintTextView = view.findViewById(R.id.landing_txt_hint);
      imageView.setImageDrawable(drawable);
      titleTextView.setText(titleText);
      hintTextView.setText(hintText);
      // The same view is added to the container and returned, so isViewFromObject can match the
      // page by identity.
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
      // The cast expects the root of viewpager_item to be a RelativeLayout.
      view.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      // The page count is the length of the icons array, read as an int array.
      return getResources().getIntArray(drawableArrayId).length;
    }
  }

  /**
   * position is the page's offset from the current page in page widths: 0 when centred, -1 fully
   * to the left and 1 fully to the right.
   */
  public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      View imageView = view.findViewById(R.id.landing_img_slide);
      View hintView = view.findViewById(R.id.landing_txt_hint);
      View titleView = view.findViewById(R.id.landing_txt_title);

      // Pages that are completely off-screen on either side are left unchanged.
      if (position < -1) { // [-Infinity,-1)
      }
      else if (position <= 0) { // [-1,0]
        // Shifting the page by -position times the width cancels the pager's own movement, so the
        // page frame stays put while the title and hint slide the other way and fade. For example,
        // with position -0.5 and width 1000, the page moves +500, the text moves -500 and the
        // alpha is 0.5.
        applyTranslationX(view, -position * pageWidth);

        if (hintView != null) {
          applyTranslationX(hintView, position * pageWidth);
          applyTranslationX(titleView, position * pageWidth);

          applyAlpha(hintView, position + 1);
          applyAlpha(titleView, position + 1);
        }
        if (imageView != null) {
          applyAlpha(imageView, position + 1);
        }
      }
      else if (position <= 1) { // (0,1]
        // The mirror case for the incoming page: with position 0.25 and width 1000, the page moves
        // -250, the text moves +250 and the alpha is 0.75.
        applyTranslationX(view, -position * pageWidth);

        if (hintView != null) {
          applyTranslationX(hintView, position * pageWidth);
          applyTranslationX(titleView, position * pageWidth);

          applyAlpha(hintView, 1 - position);
          applyAlpha(titleView, 1 - position);
        }
        if (imageView != null) {
          applyAlpha(imageView, 1 - position);
        }
      }
      else { // (1,+Infinity]

      }
    }
  }
}
