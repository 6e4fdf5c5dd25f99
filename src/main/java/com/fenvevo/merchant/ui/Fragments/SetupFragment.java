package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ThemeUtils;

/**
 * Template of a setup screen: an instruction above up to two buttons. The view is a {@link FrameLayout},
 * so that subclasses can add views on top of it (e.g. a close button).
 * A button is shown when its text is set.
 */
public abstract class SetupFragment extends SumUpBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(getContext());
        rootView.setBackgroundColor(ThemeUtils.getColorFromThemeAttribute(R.attr.sumupWindowBackgroundColor, getContext()));

        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER);
        // 16 dp in pixels, truncated: at density 2.0 this gives 32 px, and at 1.5 it gives 24.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        rootView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The instruction is added first, so the button bar sits below it.
        contentView.addView(createInstructionView(contentView));

        LinearLayout buttonBar = new LinearLayout(getContext());
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        // The left button is added first, so it comes before the right one in the bar.
        addButton(inflater, buttonBar, getLeftButtonText(), getLeftButtonLayout(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLeftButtonClick();
            }
        });
        addButton(inflater, buttonBar, getRightButtonText(), getRightButtonLayout(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRightButtonClick();
            }
        });
        contentView.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return rootView;
    }

    /**
     * Text 0 means no button. Each shown button gets width 0 and weight 1, so one button fills the
     * bar and two split it equally.
     */
    private void addButton(LayoutInflater inflater, ViewGroup buttonBar, int text, int layout, View.OnClickListener listener) {
        if (text == 0) {
            return;
        }
        // Inflated against the bar but not attached; the layout's root must be a Button, and the
        // explicit params below replace its own width.
        Button button = (Button) inflater.inflate(layout, buttonBar, false);
        button.setText(text);
        button.setOnClickListener(listener);
        buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * @param parentViewGroup the vertical {@link LinearLayout} to inflate the instruction for (without attaching it);
     *                        the instruction is shown above the buttons, both centered
     */
    protected abstract View createInstructionView(ViewGroup parentViewGroup);

    /**
     * A string resource ID; the default 0 hides the left button.
     */
    protected int getLeftButtonText() {
        return 0;
    }

    protected int getLeftButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    /**
     * Does nothing by default.
     */
    protected void handleLeftButtonClick() {
    }

    /**
     * A string resource ID; the default 0 hides the right button.
     */
    protected int getRightButtonText() {
        return 0;
    }

    protected int getRightButtonLayout() {
        return R.layout.button_setup_primary;
    }

    /**
     * Does nothing by default.
     */
    protected void handleRightButtonClick() {
    }
}
