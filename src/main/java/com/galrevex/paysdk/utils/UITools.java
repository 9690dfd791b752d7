package com.galrevex.paysdk.utils;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UITools {
    public static TextView createTextView(Activity mactivity, int width, int height, int addrule, int gravity, String text, int color, int unit, float textSize) {
        TextView mTextView=new TextView(mactivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,height);
        // -1000 means no layout rule is added. unit is a TypedValue unit such as COMPLEX_UNIT_SP,
        // applied to textSize.
        if(addrule!=-1000) {
            lp.addRule(addrule);
        }
        mTextView.setLayoutParams(lp);
        mTextView.setGravity(gravity);
        mTextView.setText(text);
        mTextView.setTextColor(color);
        mTextView.setTextSize(unit, textSize);
        return mTextView;
    }
}
