/*
 * Wraps an activity's window content in a frame that also holds an inflated left menu.
 * attachToActivity must run before openMenu or closeMenu, because content stays null until then.
 * Opening shows the menu and shrinks the content toward the middle of its right edge; closing
 * hides the menu and restores full size. A new scale value takes effect on the next open.
 */
package com.draronix.ai.residemenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu: the activity's content lies over the left menu on one background; opening the menu
 * shows it and scales the content down to the right.
 */
public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final View leftMenuView;
    private View content;
    private float scaleValue = 0.5f;
    private boolean opened;
    private boolean shadowVisible = true;
    private final List<Integer> disabledSwipeDirections = new ArrayList<>();

    public ResideMenu(Activity activity, int leftMenuLayout, int rightMenuLayout) {
        super(activity);
        // The menu is inflated without attaching and then added by hand, so it becomes the first
        // child and lies beneath the content added later.
        leftMenuView = LayoutInflater.from(activity).inflate(leftMenuLayout, this, false);
        leftMenuView.setVisibility(GONE);
        addView(leftMenuView);
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor view's first child is the whole window content. It is moved into this frame,
        // and the frame takes its place at index 0 so that it fills the window.
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int imageResource) {
        setBackgroundResource(imageResource);
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void setShadowVisible(boolean shadowVisible) {
        this.shadowVisible = shadowVisible;
    }

    public void setSwipeDirectionDisable(int direction) {
        disabledSwipeDirections.add(direction);
    }

    public View getLeftMenuView() {
        return leftMenuView;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu(int direction) {
        opened = true;
        leftMenuView.setVisibility(VISIBLE);
        // The pivot sits at the right edge, halfway down. With scale 0.5, a 1080×1920 view shrinks
        // to 540×960 against the right edge, which leaves the left half free for the menu.
        content.setPivotX(content.getWidth());
        content.setPivotY(content.getHeight() / 2f);
        content.setScaleX(scaleValue);
        content.setScaleY(scaleValue);
    }

    public void closeMenu() {
        opened = false;
        leftMenuView.setVisibility(GONE);
        content.setScaleX(1f);
        content.setScaleY(1f);
    }
}
