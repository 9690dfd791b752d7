package com.dratavia.PtSanguo;

import android.content.Context;
import android.widget.ViewFlipper;

import java.util.ArrayList;

// SKELETON: to be written for real
public class SildeShowWidget extends ViewFlipper {
    public SildeShowWidget(Context context, ArrayList<ImageData> imageSource) {
        super(context);
    }

    public void startSildeShow() {
    }
}
