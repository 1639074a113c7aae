/*
 * Moves a page that is at or left of the centre normally, at full size. A page to the right of the
 * centre is held in place by an opposite translation while it fades and shrinks from 1 down to
 * 0.75. Pages more than one width away are made invisible.
 */
package com.lorvetor.newgallery.anim;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The leaving page fades and shrinks behind the next one, which slides in over it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // At position 0.5 the page is scaled to 0.875 with alpha 0.5.
            float scale = 0.75f + 0.25f * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(-position * page.getWidth());
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
