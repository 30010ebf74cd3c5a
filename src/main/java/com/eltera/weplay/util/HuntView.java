/*
 * Draws each point of huntList as a green dot and shows the result clipped to a circle. onDraw
 * paints the dots into an offscreen bitmap the size of the view. It then copies the centred square
 * of that bitmap through a round mask into a second bitmap and draws it on the view. setHunt only
 * swaps the list, so the caller must call invalidate to redraw.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class HuntView extends View
{

	/**
	 * Each map needs "X" and "Y" as decimal integer strings in view pixels; a missing or
	 * non-numeric value makes Integer.valueOf throw during onDraw.
	 */
	ArrayList<HashMap<String,String>> huntList = new ArrayList<HashMap<String,String>>();
	
	public HuntView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HuntView(Context context) {
		super(context);
	}
	
	public void setHunt(ArrayList<HashMap<String,String>> _huntList)
	{
		// Stores the reference, so later changes to the caller's list appear at the next draw.
		huntList = _huntList;
	}

    @Override
    protected void onDraw(Canvas canvas) 
    {
    	// A new full-size bitmap is made on every draw; a width or height of 0 makes createBitmap
    	// throw.
    	Bitmap bitmap_canves = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas_bitmap = new Canvas(bitmap_canves);//将创建的图片放入画布
        //绘制视图范围内的点
        if(huntList.size()>0)
        {
        	for(int i=0;i<huntList.size();i++)
        	{
        		HashMap<String,String> map = huntList.get(i);
        		// Points outside 0..width or 0..height are skipped; a value equal to the width or
        		// height is still drawn.
        		if(Integer.valueOf(map.get("X"))>getWidth() || Integer.valueOf(map.get("X"))<0) continue;
        		if(Integer.valueOf(map.get("Y"))>getHeight() || Integer.valueOf(map.get("Y"))<0) continue;
        		
        		Paint paint_green = new Paint();
                paint_green.setColor(Color.parseColor("#ff009900"));
                paint_green.setStyle(Paint.Style.FILL);  
                paint_green.setStrokeWidth(0); //向外发散的距离
                paint_green.setAntiAlias(true);

                // The radius is 10 px, so a dot near the edge is partly cut off.
                canvas_bitmap.drawCircle(Integer.valueOf(map.get("X")),
                						 Integer.valueOf(map.get("Y")),
                						 10, 
                						 paint_green);
        	}
        }
        //绘制图片
        float left = 0,top = 0,right = 0,bottom = 0;
        float roundPx = 0;
        float clip = 0;
        
        float dst_left = 0,dst_top = 0,dst_right = 0,dst_bottom = 0;
        
        // Portrait example, 200x300: roundPx is 100, clip is 50, src is (0,50,200,250) and dst is
        // (0,0,200,200).
        if(getWidth()<=getHeight())
        {
        	// Integer division runs before the float conversion, so a width of 201 gives 100.
        	roundPx = getWidth() /2;
        	clip = (getHeight() - getWidth()) / 2;
        	left = 0;
        	top = clip;
        	right = getWidth();
        	bottom = getWidth() + clip;
        	
        	dst_left = 0;
        	dst_top = 0;
        	dst_right = getWidth();
        	dst_bottom = getWidth();
        }
        else
        {
        	roundPx = getHeight() /2;
        	clip = (getWidth() - getHeight()) / 2;
        	left = clip;
        	top = 0;
        	right = getHeight() + clip;
        	bottom = getHeight();
        	
        	dst_left = 0;
        	dst_top = 0;
        	dst_right = getHeight();
        	dst_bottom = getHeight();
        }
        
        //图片裁剪的矩形区域
        Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        //目标矩形区域
        Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        //圆形遮罩区域
        RectF rectF = new RectF(dst);

        // The mask bitmap is square, with the width as its side.
        Bitmap bitmap_circle = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas_circle = new Canvas(bitmap_circle);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        // Starts fully transparent, so only the rounded area receives alpha.
        canvas_circle.drawARGB(0, 0, 0, 0);

        // A corner radius of half the side turns the square into a circle.
        canvas_circle.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the dot bitmap's pixels only where the circle has alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas_circle.drawBitmap(bitmap_canves, src, dst, paint);

        // Drawn at y = clip, so in portrait the circle sits over the same band that src cut from.
        canvas.drawBitmap(bitmap_circle, 0, clip, null);
    }
}
