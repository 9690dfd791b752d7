/*
 * Builds Drawables and ColorStateLists in code, without resource files. Some methods return
 * shape-based drawables (GradientDrawable, or ShapeDrawable with a RectShape or RoundRectShape)
 * that render at whatever bounds they are later given. Others paint once into a fixed-size bitmap
 * and wrap it in a BitmapDrawable, so their width and height must be positive or createBitmap
 * throws. The selector builders combine two drawables or colors into state lists where the first
 * matching entry wins. The methods keep no state and do not call each other.
 */
package com.galrevex.paysdk.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * 资源工具类
 */
public class DrawableUtils {

	/**
	 * 创建GradientDrawable
	 * 
	 * @param colorNormal
	 * @param colorFocused
	 * @param cornerRadius
	 * @return
	 */
	public static GradientDrawable createDrawable(int colorNormal,
			int colorFocused, int cornerRadius) {
		// The result is a solid fill of colorNormal with one uniform corner radius in pixels on
		// all four corners.
		GradientDrawable drawable = new GradientDrawable();

		drawable.setGradientType(GradientDrawable.RECTANGLE);
		drawable.setColor(colorNormal);
		drawable.setCornerRadius(cornerRadius);

		return drawable;
	}

	/**
	 * 定义rect drawable
	 * 
	 * @param w
	 * @param h
	 * @return
	 */
	public static Drawable createRectShapeDrawable(int w, int h) {
		RectShape myRect = new RectShape();

		Paint mPaint = new Paint();
		mPaint.setColor(0xFF000000);

		Canvas mCanvas = new Canvas();
		mCanvas.drawRect(new Rect(0, 0, w, h), mPaint);

		myRect.draw(mCanvas, mPaint);

		// The returned ShapeDrawable draws its rectangle at whatever bounds are set on it later.
		return new ShapeDrawable(myRect);
	}

	/**
	 * 生成 hovered/pressed bg 资源 selector/statelist
	 * 
	 * @param normalState
	 * @param hoveredPressedState
	 * @return
	 */
	public static StateListDrawable createSelector(Drawable normalState,
			Drawable hoveredPressedState) {
		// StateListDrawable picks the first entry whose states all match the view, so order
		// matters: pressed-and-enabled and then focused show hoveredPressedState; enabled and then
		// the empty entry show normalState.
		StateListDrawable bg = new StateListDrawable();

		 bg.addState(new int[] {  
		 android.R.attr.state_pressed,
		 android.R.attr.state_enabled},  
		         hoveredPressedState);  
		 bg.addState(new int[] { android.R.attr.state_focused},
		         hoveredPressedState);
		bg.addState(new int[] { android.R.attr.state_enabled }, normalState);
		// An empty state set matches every state, so it must stay last or it would hide any entry
		// after it; for example, a view that is pressed but disabled and not focused ends up here
		// and shows normalState.
		bg.addState(new int[] {}, normalState);

		return bg;
	}
	
	/**
	 * 生成 selected bg 资源 selector/statelist
	 * 
	 * @param normalState
	 * @param hoveredPressedState
	 * @return
	 */
	public static StateListDrawable createSelectSelector(Drawable normalState,
			Drawable hoveredPressedState) {
		// Only the selected state shows hoveredPressedState, and every other state falls through
		// to the empty entry and normalState.
		StateListDrawable bg = new StateListDrawable();

		 bg.addState(new int[] {android.R.attr.state_selected},  
		         hoveredPressedState);  
		bg.addState(new int[] {}, normalState);

		return bg;
	}
	
	 /**
	  * Paints once into a width by height ARGB_8888 bitmap. When focused, the rounded rectangle is
	  * filled with colorFocused on a transparent bitmap. When not focused, the whole bitmap is
	  * first flooded with colorNormal and then a 1-pixel gray outline with 15-pixel corner radii
	  * is stroked over it.
	  */
	 public static Drawable drawRectDrawable(int width,int height,int colorNormal,int colorFocused,boolean isFocused){
		  Bitmap bitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		  Drawable drawable = new BitmapDrawable(bitmap);
		  Canvas canvas = new Canvas(bitmap);


		  Paint paint = new Paint();
		  paint.setAntiAlias(true);//设置画笔的锯齿效果
		  if(isFocused){
			  paint.setStyle(Style.FILL);//设置画笔为实心
			  paint.setColor(colorFocused);//设置画笔的颜色为焦点颜色
		  }else{
			  paint.setStyle(Style.STROKE);
			  // In integer arithmetic 255*60/100 is 153, which gives 60% opacity over gray (51,
			  // 51, 51).
			  paint.setColor(Color.argb(255*60/100,51,51,51));//设置画笔的颜色为灰色	  
			  // drawColor floods the entire bitmap, including the corner areas outside the rounded
			  // outline, so the unfocused result keeps square corners of colorNormal.
			  canvas.drawColor(colorNormal);
		  }
		  paint.setStrokeWidth(1);
		  RectF r2 = new RectF();//绘制一个圆角矩形
		  r2.left = 0;
		  r2.top = 0;
		  r2.right = width;
		  r2.bottom = height;

		  // A stroke is centered on the edge of the rectangle, so half of the 1-pixel outline
		  // along the bitmap border falls outside the bitmap.
		  canvas.drawRoundRect(r2,15,15, paint);

		  canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		  return drawable;
	 }

	/**
	 * Works like the five-argument drawRectDrawable, except that the corner radius is 15*radius
	 * pixels; for example, radius 2 gives 30-pixel corners.
	 */
	public static Drawable drawRoundRectDrawable(int width,int height, int colorNormal,float radius,int colorFocused,boolean isFocused){
		Bitmap bitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Drawable drawable = new BitmapDrawable(bitmap);
		Canvas canvas = new Canvas(bitmap);


		Paint paint = new Paint();
		paint.setAntiAlias(true);//设置画笔的锯齿效果
		if(isFocused){
			paint.setStyle(Style.FILL);//设置画笔为实心
			paint.setColor(colorFocused);//设置画笔的颜色为色值颜色	
		}else{
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.argb(255*60/100,51,51,51));//设置画笔的颜色为灰色	  
			canvas.drawColor(colorNormal);
		}
		paint.setStrokeWidth(1);
		RectF r2 = new RectF();//绘制一个圆角矩形
		r2.left = 0;
		r2.top = 0;
		r2.right = width;
		r2.bottom = height;
		canvas.drawRoundRect(r2,15*radius,15*radius, paint);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return drawable;
	}
	
	/**
	 * @param normalColor
	 * @param hoveredPressColor
	 * @return
	 */
	public static ColorStateList createColorStateList(int normalColor,
			int hoveredPressColor) {

		// colorList and states are parallel arrays: index 0 pairs state_selected with
		// hoveredPressColor and index 1 pairs the empty set with normalColor. Because the first
		// match wins, a view that is pressed or hovered but not selected still gets normalColor.
		int[] colorList = new int[] {hoveredPressColor, normalColor };

		int[][] states = new int[][] {
				new int[] {android.R.attr.state_selected }, 
				new int[] {},
		};
		return new ColorStateList(states, colorList);
	}

	/**
	 * 画矩形背景
	 * 
	 * @param width
	 * @param height
	 * @param color
	 * @return
	 */
	public static Drawable drawRectDrawable(int width, int height, int color) {
	        // Each outer corner takes width as its x radius and height as its y radius, as pairs
	        // in the order RoundRectShape expects.
	        float[] outerR = new float[] { width, height, width, height, width,
	                height, width, height };
	        RectF rectF = new RectF(2, 2, width-2, height-2);
	 
	        RoundRectShape rr = new RoundRectShape(outerR, null, null);
	 
	        Canvas canvas = new Canvas();
	        canvas.drawRGB(0x29, 0x2a, 0x2b);

	        Paint cPaint = new Paint();
	        cPaint.setColor(0xFFFF0000);
	        
	        //絵一个圆角矩形
	        canvas.drawRoundRect(rectF, 15, 15, cPaint);
	 
	        // The returned drawable fills its rounded shape with color at whatever bounds it is
	        // later given.
	        ShapeDrawable rectShapeD = new ShapeDrawable(rr);
	        rectShapeD.getPaint().setColor(color);
	        rectShapeD.draw(canvas);
	 
	        return rectShapeD;
	}
	
	 /**
	  * Draws name on a transparent width by height bitmap. With Align.CENTER the x value width/2
	  * is the horizontal center of the text, and h is the baseline y, not a text height; for
	  * example, width 200 and h 40 center the text at x 100 with its baseline 40 pixels from the
	  * top.
	  */
	 public static Drawable getImageButtonDrawable(int width,int height,int color,float textSize,String name,int h) {

	        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	         
	        // The draw filter is set before the text is drawn, so it applies to the text.
	        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	        Paint mPaint = new Paint();
	        mPaint.setColor(color);
	        // setAlpha after setColor replaces the alpha of color with 220 out of 255.
	        mPaint.setAlpha(220);
	        mPaint.setStrokeWidth(2f);
	        mPaint.setTextSize(textSize);
	        mPaint.setTextAlign(Align.CENTER);
	        //文字  居中
	         
	        canvas.drawText(name, width/2, h, mPaint);
	        return new BitmapDrawable(bitmap);
	    }
	 /**
	  * 四角圆角均为size的填充圆角矩形
	  * @param size
	  * @param radius
	  * @param color
	  * @return
	  */
	 public static Drawable createWholeRoundRectDrawable(int size,float radius,int color) {
         // All four outer corners get radius size in both x and y, in pixels.
         float[] outerR = new float[] {size, size, 
         		size, size,
         		size, size,
         		size, size};
          float[] innerRadius=new float[] {radius, radius, 
         		 radius, radius,
         		 radius, radius,
         		 radius, radius};
     
         
         RoundRectShape rr = new RoundRectShape(outerR, null, innerRadius);
         
         ShapeDrawable rectShapeD = new ShapeDrawable(rr);
         //Setting the interior color
         rectShapeD.getPaint().setColor(color);
         
         rectShapeD.getPaint().setAntiAlias(true);
         // FILL_AND_STROKE fills the shape with color at whatever bounds the drawable later gets.
         rectShapeD.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
         return rectShapeD;
     }
	 /**
		 * 画矩形边框
		 * 
		 * @param width
		 * @param height
		 * @param strokeWidth
		 * @param color
		 * @return
		 */
		public static Drawable createRectBoundDrawable(int width, int height,int strokeWidth,int color) {
			// Strokes a closed path along the bitmap edges into an ARGB_4444 bitmap. Because a
			// stroke is centered on its path, only the inner half of strokeWidth lands inside the
			// bitmap; for example, strokeWidth 4 leaves a visible border 2 pixels wide.
			Paint paint= new Paint();
			paint.setAntiAlias(true);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			Bitmap bitmap=Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_4444);
			Drawable rectShapeD = new BitmapDrawable(bitmap);
			Path mPath=new Path();
			mPath.moveTo(0, 0);
			mPath.lineTo(width, 0);
			mPath.lineTo(width, height);
			mPath.lineTo(0,height);
			mPath.lineTo(0, 0);
			mPath.close();

			Canvas canvas=new Canvas(bitmap);
			RectF rectF=new RectF(0, 0,width, height);
			// On the freshly created bitmap, which is fully transparent, DST_ATOP yields the
			// source alpha and color, so the stroke appears exactly as it would with normal
			// drawing.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
				canvas.drawPath(mPath, paint);
			rectShapeD.draw(canvas);
			return rectShapeD;
		}
		 
		public static Drawable createHalfRoundRectDrawable(int size,float radius,int color) {
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(color);

			// RoundRectShape reads the radii as x,y pairs starting at the top-left corner and
			// going clockwise, so the zeros give square top corners and size rounds the
			// bottom-right and bottom-left corners.
			float[] outerR = new float[] { 0, 0, 0, 0, size, size, size, size};
			float[] innerRadius=new float[] {radius, radius, 
					radius, radius,
					radius, radius,
					radius, radius};


			RoundRectShape rr = new RoundRectShape(outerR, null, innerRadius);

			ShapeDrawable rectShapeD = new ShapeDrawable(rr);
			//Setting the interior color
			rectShapeD.getPaint().setColor(color);

			rectShapeD.getPaint().setAntiAlias(true);
			rectShapeD.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
			return rectShapeD;
		}
		public static Drawable createRoundRectBoundDrawable(int width, int height, int size,int strokeWidth,int color) {
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(color);
			float[] outerR = new float[] {size, size, size, size, size, size, size, size};
			// The inner radii are size minus strokeWidth; for example, size 10 and strokeWidth 2
			// give inner corners of radius 8.
			float[] innerRadius=new float[] {size-strokeWidth, size-strokeWidth, size-strokeWidth, size-strokeWidth,size-strokeWidth,size-strokeWidth,size-strokeWidth,size-strokeWidth};
			RectF rectF = new RectF(strokeWidth, strokeWidth, width-strokeWidth, height-strokeWidth);
			RoundRectShape rr = new RoundRectShape(outerR,rectF, innerRadius);
			ShapeDrawable rectShapeD = new ShapeDrawable(rr);
			//Setting the interior color
			rectShapeD.getPaint().setColor(color);
			rectShapeD.getPaint().setAntiAlias(true);
			// The STROKE style with width strokeWidth replaces the earlier FILL_AND_STROKE, so the
			// drawable outlines both the outer and inner contours of the shape instead of filling
			// it.
			rectShapeD.getPaint().setStyle(Paint.Style.STROKE);
			rectShapeD.getPaint().setStrokeWidth(strokeWidth);

			return rectShapeD;
		}
}
