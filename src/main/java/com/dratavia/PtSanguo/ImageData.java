/*
 * Plain holder of four int values set once in the constructor; SildeShowWidget passes them as
 * resource ids to setImageResource and setText.
 */
package com.dratavia.PtSanguo;

/**
 * 轮播卡片的资源：人物图、名字图、介绍文字、名字文字
 */
public class ImageData {
    public int image;
    public int nameImage;
    public int infoString;
    public int nameString;

    public ImageData(int image, int nameImage, int infoString, int nameString) {
        this.image = image;
        this.nameImage = nameImage;
        this.infoString = infoString;
        this.nameString = nameString;
    }
}
