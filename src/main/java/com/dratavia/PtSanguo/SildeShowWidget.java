/*
 * Builds one horizontal card per ImageData, in list order and all up front in the constructor,
 * then fades from card to card. Sizes come from LoadingActivity's static radx, mFontSize and
 * mScaleDensity, which must be set before construction. Flipping begins only when startSildeShow
 * is called.
 */
package com.dratavia.PtSanguo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * 加载界面的武将轮播：每个ImageData一张卡片（人物图、名字图、名字、介绍），定时切换
 */
public class SildeShowWidget extends ViewFlipper {
    /**
     * Milliseconds each card stays before the next one fades in.
     */
    private static final int FLIP_INTERVAL = 4000;

    public SildeShowWidget(Context context, ArrayList<ImageData> imageSource) {
        super(context);
        // Cards are shown in the order they are added here; an empty list gives no cards.
        for (ImageData data : imageSource) {
            addView(createCard(context, data));
        }
    }

    //人物图在左，右侧依次为名字图、名字和介绍
    private LinearLayout createCard(Context context, ImageData data) {
        // radx scales design pixels: with radx 0.5 the portrait is 400 px wide and the name image
        // 75 px tall.
        double rad = LoadingActivity.radx;
        float textSize = LoadingActivity.mFontSize * LoadingActivity.mScaleDensity;
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        ImageView image = new ImageView(context);
        image.setImageResource(data.image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(image, new LinearLayout.LayoutParams((int) (800 * rad), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        ImageView nameImage = new ImageView(context);
        nameImage.setImageResource(data.nameImage);
        nameImage.setScaleType(ImageView.ScaleType.FIT_START);
        right.addView(nameImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (150 * rad)));
        TextView name = new TextView(context);
        name.setText(data.nameString);
        // The name is drawn at 1.5 times the info size, so a textSize of 20 gives 30.
        name.setTextSize(textSize * 1.5f);
        name.setTextColor(Color.YELLOW);
        right.addView(name);
        TextView info = new TextView(context);
        info.setText(data.infoString);
        info.setTextSize(textSize);
        info.setTextColor(Color.WHITE);
        right.addView(info);
        // Width 0 with weight 1 gives the text column all the width left after the portrait.
        card.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return card;
    }

    /**
     * Animations and interval are set here, not in the constructor, so the cards stay still until
     * this runs; ViewFlipper wraps from the last card back to the first.
     */
    public void startSildeShow() {
        setInAnimation(getContext(), android.R.anim.fade_in);
        setOutAnimation(getContext(), android.R.anim.fade_out);
        setFlipInterval(FLIP_INTERVAL);
        startFlipping();
    }
}
