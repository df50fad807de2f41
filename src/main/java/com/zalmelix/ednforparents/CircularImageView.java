/*
 * Plain subclass of the circleimageview library's CircleImageView: both the code constructor and
 * the layout constructor pass the context, and any XML attributes, straight to it.
 */
package com.zalmelix.ednforparents;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A round picture with a coloured border (setBorderColor).
 */
public class CircularImageView extends CircleImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
