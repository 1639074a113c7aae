// Stand-in for speed-dial 2.x (com.leinardi.android.speeddial): one entry of SpeedDialView.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class SpeedDialActionItem {
    private final Builder b;

    private SpeedDialActionItem(Builder builder) {
        b = builder;
    }

    public int getId() {
        return b.id;
    }

    public String getLabel(Context context) {
        return b.label != null ? b.label : b.labelRes != 0 ? context.getString(b.labelRes) : null;
    }

    public Drawable getFabImageDrawable(Context context) {
        return ContextCompat.getDrawable(context, b.fabImageResource);
    }

    public int getLabelColor() {
        return b.labelColor;
    }

    public int getFabBackgroundColor() {
        return b.fabBackgroundColor;
    }

    public int getFabImageTintColor() {
        return b.fabImageTintColor;
    }

    public int getTheme() {
        return b.theme;
    }

    public static class Builder {
        private final int id;
        private final int fabImageResource;
        private String label;
        private int labelRes;
        /**
         * These colours and the theme default to 0, which SpeedDialView treats as unset, so a
         * fully transparent 0 colour cannot be chosen here.
         */
        private int labelColor;
        private int fabBackgroundColor;
        private int fabImageTintColor;
        private int theme;

        public Builder(int id, int fabImageResource) {
            this.id = id;
            this.fabImageResource = fabImageResource;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLabel(int labelRes) {
            this.labelRes = labelRes;
            return this;
        }

        public Builder setLabelColor(int labelColor) {
            this.labelColor = labelColor;
            return this;
        }

        public Builder setFabBackgroundColor(int fabBackgroundColor) {
            this.fabBackgroundColor = fabBackgroundColor;
            return this;
        }

        /**
         * Passing null throws on unboxing, whereas the library takes null to mean no tint.
         */
        public Builder setFabImageTintColor(Integer fabImageTintColor) {
            this.fabImageTintColor = fabImageTintColor;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SpeedDialActionItem create() {
            return new SpeedDialActionItem(this);
        }
    }
}
