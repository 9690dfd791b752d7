package com.galrevex.paysdk.view;

import android.app.Activity;
import android.view.Display;
import android.view.View;

// SKELETON: to be written for real
public class DialogViewLoading extends View {
    public DialogViewLoading(Activity activity, Display display, int screenType) {
        super(activity);
    }

    public void setImgCount(int imgCount) {
    }
}
