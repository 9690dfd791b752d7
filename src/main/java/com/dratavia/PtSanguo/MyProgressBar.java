/*
 * ProgressBar subclass that adds no behaviour; its one constructor hands context, attributes and
 * style straight up.
 */
package com.dratavia.PtSanguo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载界面的横向进度条
 */
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
