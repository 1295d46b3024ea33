/*
 * Stand-in for net.cachapa.expandablelayout.ExpandableLayout (the library is not served at a
 * version with these members). Only what the app uses: isExpanded(), toggle(boolean animate) and
 * collapse(boolean animate).
 * A FrameLayout that starts collapsed (gone, no height) and shows its children at their full
 * height when expanded; with animate the height follows a 300 ms animation.
 */
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    private boolean expanded;
    /** 0 = collapsed, 1 = expanded; the measured height is the children's height times this. */
    private float expansion;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** True when expanded or expanding. */
    public boolean isExpanded() {
        return expanded;
    }

    public void toggle(boolean animate) {
        expanded = !expanded;
        float target = expanded ? 1f : 0f;
        if (animator != null)
            animator.cancel();
        if (animate) {
            animator = ValueAnimator.ofFloat(expansion, target);
            animator.setDuration(300);
            animator.addUpdateListener(a -> setExpansion((Float) a.getAnimatedValue()));
            animator.start();
        } else {
            setExpansion(target);
        }
    }

    public void collapse(boolean animate) {
        if (expanded)
            toggle(animate);
    }

    private void setExpansion(float expansion) {
        this.expansion = expansion;
        setVisibility(expansion == 0f ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
