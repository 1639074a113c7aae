// Stand-in for speed-dial 2.x (com.leinardi.android.speeddial), of which only the androidx 3.x line is
// served: a main FAB that opens and closes a column of labelled mini FABs and reports the chosen item.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows are shown and hidden at once and the main FAB turns 45 degrees at once, unlike the library,
 * which animates both.
 */
public class SpeedDialView extends LinearLayout {

    public interface OnChangeListener {
        /** Returns true when the tap is handled, so the dial does not toggle. */
        boolean onMainActionSelected();

        void onToggleChanged(boolean isOpen);
    }

    public interface OnActionSelectedListener {
        /** Returns true to keep the dial open. */
        boolean onActionSelected(SpeedDialActionItem actionItem);
    }

    private final FloatingActionButton mainFab;
    private boolean open;
    private OnChangeListener onChangeListener;
    private OnActionSelectedListener onActionSelectedListener;

    public SpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainFab = new FloatingActionButton(context);
        // The main icon is fixed and no XML attributes are read, unlike the library, which takes
        // the icon and colours from attributes such as sdMainFabClosedSrc.
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        mainFab.setOnClickListener(v -> {
            if (onChangeListener == null || !onChangeListener.onMainActionSelected()) {
                if (open) close(); else open();
            }
        });
        addView(mainFab);
    }

    /** As the library does, an item whose id is already shown replaces that row. */
    public void addActionItem(SpeedDialActionItem item) {
        View old = findViewById(item.getId());
        int index = old != null ? indexOfChild(old) : getChildCount() - 1;
        if (old != null) removeView(old);
        Context context = item.getTheme() != 0
                ? new ContextThemeWrapper(getContext(), item.getTheme()) : getContext();
        LinearLayout row = new LinearLayout(context);
        row.setId(item.getId());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setVisibility(open ? VISIBLE : GONE);

        TextView label = new TextView(context);
        label.setText(item.getLabel(context));
        if (item.getLabelColor() != 0) label.setTextColor(item.getLabelColor());
        label.setPadding(0, 0, 16, 0);

        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setSize(FloatingActionButton.SIZE_MINI);
        fab.setImageDrawable(item.getFabImageDrawable(context));
        if (item.getFabBackgroundColor() != 0)
            fab.setBackgroundTintList(ColorStateList.valueOf(item.getFabBackgroundColor()));
        if (item.getFabImageTintColor() != 0) fab.setColorFilter(item.getFabImageTintColor());

        View.OnClickListener click = v -> {
            if (onActionSelectedListener == null || !onActionSelectedListener.onActionSelected(item))
                close();
        };
        row.setOnClickListener(click);
        fab.setOnClickListener(click);
        row.addView(label);
        row.addView(fab);
        addView(row, index);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        onActionSelectedListener = listener;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    public boolean isOpen() {
        return open;
    }

    private void setOpen(boolean show) {
        if (open == show) return;
        open = show;
        for (int i = 0; i < getChildCount() - 1; i++) getChildAt(i).setVisibility(show ? VISIBLE : GONE);
        mainFab.setRotation(show ? 45 : 0);
        if (onChangeListener != null) onChangeListener.onToggleChanged(show);
    }
}
