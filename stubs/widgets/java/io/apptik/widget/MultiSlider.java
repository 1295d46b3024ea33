/*
 * Stand-in for io.apptik.widget.MultiSlider (multislider is not served at a version with
 * setNumberOfThumbs). Only what the app uses: setNumberOfThumbs(int), getThumb(int) and the
 * thumb's setRange(Drawable), setInvisibleThumb(boolean), setValue(int), plus the layout
 * attributes app:scaleMin / app:scaleMax (declared in the app's res/values/attrs.xml; default
 * 0..100 as in the library). Each thumb's range drawable fills the bar from the previous thumb's
 * value (or scaleMin) up to its own value; a visible thumb is a dot at its value.
 */
package io.apptik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pellebex.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {
    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int scaleMin = 0;
    private int scaleMax = 100;

    public class Thumb {
        private Drawable range;
        private boolean invisibleThumb;
        private int value = scaleMin;

        public void setRange(Drawable range) {
            this.range = range;
            invalidate();
        }

        public void setInvisibleThumb(boolean invisibleThumb) {
            this.invisibleThumb = invisibleThumb;
            invalidate();
        }

        public void setValue(int value) {
            this.value = Math.max(scaleMin, Math.min(scaleMax, value));
            invalidate();
        }
    }

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSlider);
        scaleMin = a.getInt(R.styleable.MultiSlider_scaleMin, scaleMin);
        scaleMax = a.getInt(R.styleable.MultiSlider_scaleMax, scaleMax);
        a.recycle();
        thumbPaint.setColor(Color.DKGRAY);
        setNumberOfThumbs(2);
    }

    /** Replaces the thumbs with the given number of new ones, each at scaleMin with no range. */
    public void setNumberOfThumbs(int numberOfThumbs) {
        thumbs.clear();
        for (int i = 0; i < numberOfThumbs; i++)
            thumbs.add(new Thumb());
        invalidate();
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    private float position(int value) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int span = Math.max(1, scaleMax - scaleMin);
        return getPaddingLeft() + (float) (value - scaleMin) * width / span;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int from = scaleMin;
        for (Thumb thumb : thumbs) {
            float x0 = position(from);
            float x1 = position(thumb.value);
            if (thumb.range != null && x1 > x0) {
                thumb.range.setBounds(Math.round(x0), top, Math.round(x1), bottom);
                thumb.range.draw(canvas);
            }
            if (!thumb.invisibleThumb)
                canvas.drawCircle(x1, (top + bottom) / 2f, (bottom - top) / 2f, thumbPaint);
            from = thumb.value;
        }
    }
}
