/*
 * A VideoView that adds no behaviour of its own. Its three constructors pass straight to
 * VideoView, so the view can be built in code or inflated from layout XML, with or without a
 * default style attribute.
 */
package com.pellebex.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The quick-start video player of activity_quick_start_video.
 */
public class VideoViewCustom extends VideoView {

    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
