/*
 * A WebView that shares vertical drags with its parent. It keeps the gesture while the page can
 * still scroll in the drag's direction, and releases it when the page is at its top and the finger
 * moves down, or at its bottom and the finger moves up. onTouchEvent makes this decision on each
 * move and stores it in isScroll, which onInterceptTouchEvent also returns.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewCustomer extends WebView {

	private Context context;

	public WebViewCustomer(Context context) {
		super(context);
	}
	public WebViewCustomer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewCustomer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean isScroll = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isScroll;
	}

	PointF curP = new PointF();		// 按下时的触点坐标
	@Override
	public boolean onTouchEvent( MotionEvent event ) {  
			switch ( event.getAction() ){  
		  		case MotionEvent.ACTION_DOWN:{		// 按下时请求父布局不拦截触摸
				  	isScroll = true ;
				  	curP.x = event.getX();
				  	curP.y = event.getY();
				  	Log.d("==webview==", "=====act down=x="+event.getX()+"=y="+event.getY()+"==");
				  	getParent().requestDisallowInterceptTouchEvent(true);
		          	break;  
			  	}
			  	case MotionEvent.ACTION_MOVE:{
			  		float dy = event.getY() - curP.y;
			  		// Example: with scrollY at 0, a 20 px downward drag gives dy = 20 and isTop()
			  		// true, so isScroll becomes false and the parent may intercept; dy is measured
			  		// from the down point.
			  		isScroll = !((dy > 0 && isTop()) || (dy < 0 && isBottom()));
			  		getParent().requestDisallowInterceptTouchEvent(isScroll);
			      	break;  
			   	}
		      	case MotionEvent.ACTION_UP:{
					Log.d("==webview==", "=====act up======");
		    	  	isScroll = false ;
		      	  	break;
		      	}
		      	case MotionEvent.ACTION_CANCEL: {
		      	  	break;
		      	}
		}
		return super.onTouchEvent(event);
	}  
 	//判断是否滚动到底部  
 	private boolean isBottom(){  
		float contentHeight = getContentHeight()* getScale();
		Log.d("==webview==", "=====isbottom= content height="+contentHeight+"====");
		float currentHeight = getHeight() + getScrollY();
		Log.d("==webview==", "=====isbottom= current height="+currentHeight+"==getheight="+getHeight()+"===getscrollY="+getScrollY()+"===");
        // Content height is scaled by the zoom to match view pixels, and a gap under 1 px counts
        // as the bottom to absorb float rounding.
        return  (contentHeight - currentHeight < 1);  
	}  
 	//判断是否滚动到顶部  
 	private boolean isTop(){  
		return getScrollY() == 0;
	}

}
