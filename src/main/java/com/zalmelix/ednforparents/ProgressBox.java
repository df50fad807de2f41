/*
 * setup builds a dialog whose only content is a spinner; callers show it before a request and
 * dismiss it afterwards.
 */
package com.zalmelix.ednforparents;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while a request runs.
 */
public class ProgressBox extends Dialog {

    public ProgressBox(Context context) {
        super(context);
    }

    public static ProgressBox setup(Context context) {
        ProgressBox progressBox = new ProgressBox(context);
        // Because it is not cancelable, neither Back nor an outside tap hides it; only dismiss()
        // does.
        progressBox.setCancelable(false);
        progressBox.setContentView(new ProgressBar(context));
        return progressBox;
    }
}
