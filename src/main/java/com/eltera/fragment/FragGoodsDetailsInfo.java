/*
 * Shows the goods description as a web page loaded by goods id from the GoodsDetails instance,
 * inside GoodsDetails's vp_details pager. Touches go through a GestureDetector exactly as on the
 * cover page, but mirrored: the page keeps vertical drags unless it is scrolled to the top and the
 * finger moves down, in which case the pager may intercept and go back to the cover.
 */
package com.eltera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;

public class FragGoodsDetailsInfo extends Fragment {
    
    WebView wv_details;
    
    /**
     * Base page address; the goods id is appended as the gid query parameter.
     */
    String getGoodsDetailsInfo = "http://api.shop.example/android/2015-08-18/getGoodsDetailsInfo.aspx";
    
    private GestureDetector gestureDetector = null;
    GestureDetector.SimpleOnGestureListener gestureLisenter;

	public FragGoodsDetailsInfo()
	{
	    
	}
	public static FragGoodsDetailsInfo newInstance() {
	    FragGoodsDetailsInfo fragment = new FragGoodsDetailsInfo();
	    return fragment;
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.fragment_goods_details_info, container, false);
        
        wv_details = (WebView) resultView.findViewById(R.id.wv_details);
        wv_details.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
        gestureLisenter = new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {                 
                    boolean result = false;
                    float x = e2.getX() - e1.getX();
                    float y = e2.getY() - e1.getY();
                    
                    float y_limit = 5;
                    float y_abs = Math.abs(y);
                    float x_abs = Math.abs(x);
                    // At the top of the page and swiping down: let the pager take the gesture
                    if(wv_details.getScrollY() == 0) {
                        if(x_abs < y_abs) {
                            if(y > y_limit || y < -y_limit) {
                                // Finger moving down at the top: the gesture is consumed and the
                                // pager may intercept it.
                                if(y > 0) {
                                    result = true;
                                    GoodsDetails.getInstance().vp_details.requestDisallowInterceptTouchEvent(false);
                                    
                                }else{
                                    result = false;
                                }
                            }
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // Any failure counts as an unconsumed gesture, leaving the drag to the web
                    // view.
                    Log.e("====", e.toString());

                    return false;
                }
            }
        };
        gestureDetector = new GestureDetector(gestureLisenter);
        wv_details.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An unconsumed event keeps the pager from intercepting and goes on to the web
                // view. A consumed one is withheld from it.
                if(!gestureDetector.onTouchEvent(event)){
                    GoodsDetails.getInstance().vp_details.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                return true;
            }
            
        });
        WebSettings webSettings = wv_details.getSettings();  
        // Wide viewport with overview mode scales the page to fit the screen width.
        webSettings.setUseWideViewPort(true);  
        webSettings.setLoadWithOverviewMode(true);  
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(14);
        // The progress callback does nothing.
        wv_details.setWebChromeClient(new WebChromeClient() {  
            public void onProgressChanged(WebView view, int progress) {  
               
            }  
          });  
        
        // GoodsDetails's goodsid must already be set when this view is created.
        wv_details.loadUrl(getGoodsDetailsInfo + "?gid=" + GoodsDetails.getInstance().goodsid);
        return resultView;
    }
    
}
