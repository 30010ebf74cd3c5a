/*
 * Shows the goods cover page: it inflates the layout, wires the share and go-to-shop buttons, and
 * posts one request for the goods details. The reply fills the views and copies price, stock,
 * favorite and the shop fields into the shared GoodsDetails instance for that activity's footer.
 * Touches on the scroll view pass through a GestureDetector, which decides whether the scroll view
 * or GoodsDetails's vp_details pager owns a vertical drag. shopid and the share fields are written
 * only by the reply, so the click handlers read whatever has arrived when the user taps.
 */
package com.eltera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

public class FragGoodsDetailsCover extends Fragment {
    
    ScrollView sv_cover;
    LinearLayout bt_share;
    RelativeLayout bt_gotoshop;
    ImageView iv_cover;
    TextView tv_distance;
    TextView tv_price;    
    TextView tv_shopname;
    TextView tv_title;
    
    /**
     * Null until a successful reply parses "stock" and "price"; both are then also copied into
     * GoodsDetails.
     */
    Integer stock;
    
    Double price;
    /**
     * Set from the reply and read at click time by the go-to-shop button, so a tap before the
     * reply arrives sends a null "id".
     */
    String shopid;
    
    /**
     * Endpoint that bindDetails posts to; its JSON array reply is read in onSuccess.
     */
    String getGoodsDetailsUrl = "http://api.shop.example/android/2015-08-18/getGoodsDetails.aspx";
    
    /**
     * Created in onCreateView over the "loginState" preferences; supplies the user id and latlng
     * for the request and the share link.
     */
    SharedPreferenceUtil spUtil;
    
    ImageLoader imageLoader;
    
    /**
     * Fed every touch on sv_cover by the touch listener; its listener decides when the pager may
     * take over.
     */
    private GestureDetector gestureDetector = null;  
    GestureDetector.SimpleOnGestureListener gestureLisenter;
    
    /**
     * Start empty, so sharing before the reply arrives passes empty strings; title, image and url
     * are replaced on success.
     */
    String shareTitle = "";
    String shareImage = "";
    String shareText = "";
    String shareUrl = "";
    
	public FragGoodsDetailsCover() {
	    
	}
	/**
	 * Takes no arguments because the goods id is read from the GoodsDetails instance, not from
	 * fragment arguments.
	 */
	public static FragGoodsDetailsCover newInstance() {
	    FragGoodsDetailsCover fragment = new FragGoodsDetailsCover();
	    return fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        View resultView = inflater.inflate(R.layout.fragment_goods_details_cover, container, false);

        sv_cover = (ScrollView) resultView.findViewById(R.id.sv_cover);
        iv_cover = (ImageView) resultView.findViewById(R.id.iv_cover);
        tv_distance = (TextView) resultView.findViewById(R.id.tv_distance);
        tv_price = (TextView) resultView.findViewById(R.id.tv_price);
        tv_shopname = (TextView) resultView.findViewById(R.id.tv_shopname);
        bt_gotoshop = (RelativeLayout) resultView.findViewById(R.id.bt_gotoshop);
        bt_gotoshop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("id", shopid);
                Intent intent = new Intent(getActivity(), Shop.class);
                intent.putExtras(data);
                getActivity().startActivity(intent);

            }
            
        });
        tv_title = (TextView) resultView.findViewById(R.id.tv_title);
        bt_share = (LinearLayout) resultView.findViewById(R.id.bt_share);
        bt_share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The SDK is initialised on every tap, before each OnekeyShare is built.
                ShareSDK.initSDK(getActivity());

                OnekeyShare oks = new OnekeyShare();
                
                oks.setTitle(shareTitle);
                oks.setText(shareText);
                oks.setTitleUrl(shareUrl);
                oks.setImageUrl(shareImage);
                oks.setUrl(shareUrl);
                
                oks.show(getActivity());
            }
            
        });
        // e1 is the down event and e2 the current one, so x and y are the total drag since the
        // finger went down, not the step distances.
        gestureLisenter = new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    
                    boolean result = false;
                    float x = e2.getX() - e1.getX();
                    float y = e2.getY() - e1.getY();
                    
                    // Five-pixel dead zone: a drag of y = -3 changes nothing, while y = -12 with x
                    // = 4 counts as a clear upward swipe.
                    float y_limit = 5;
                    float y_abs = Math.abs(y);
                    float x_abs = Math.abs(x);
                    
                    // The bottom is reached when scroll offset plus viewport height covers the
                    // child's height, e.g. scrollY 800 + height 1000 >= child 1800.
                    int scrollY=sv_cover.getScrollY();                    
                    int scrollViewMeasuredHeight=sv_cover.getHeight();                    
                    int scrollViewHeight=sv_cover.getChildAt(0).getMeasuredHeight();   
                    
                    // At the bottom of the cover and swiping up: let the pager take the gesture
                    if((scrollY+scrollViewMeasuredHeight)>=scrollViewHeight){                        
                        if(x_abs < y_abs) {
                            if(y > y_limit || y < -y_limit) {
                                // Finger moving down at the bottom leaves the gesture to the
                                // scroll view.
                                if(y > 0) {
                                    result = false;                                
                                }else{
                                    // Finger moving up at the bottom: the gesture is consumed here
                                    // and the pager is allowed to intercept, so it can move to the
                                    // next page.
                                    result = true;
                                    GoodsDetails.getInstance().vp_details.requestDisallowInterceptTouchEvent(false);
                                }
                            }
                        }
                    }
                    return result;
                    
                } catch (Exception e) {
                    // A failure here, such as a missing first event or missing child, is treated
                    // as an unconsumed gesture.
                    Log.e("==details==", "=====e="+e.getMessage() + "====");
                    
                    return false;
                }
            }
        };
        gestureDetector = new GestureDetector(gestureLisenter);
        
        // Images are sized to the window width.
        imageLoader = new ImageLoader(getActivity(), Common.getWindowWidth(getActivity()));
        
        // When the detector does not consume the event, the pager is told not to intercept and
        // false lets the scroll view scroll normally. When it does consume it, true keeps the
        // event from the scroll view and the pager takes over.
        sv_cover.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!gestureDetector.onTouchEvent(event)){
                    GoodsDetails.getInstance().vp_details.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                return true;
            }
        });
        
        // Must come before bindDetails, which reads the user id and latlng from spUtil.
        spUtil = new SharedPreferenceUtil(getActivity(), "loginState");
        bindDetails();    
        
        return resultView;
    }
    
    /**
     * Posts the request and fills the page; on a bad state, a parse failure or a network failure
     * it shows a toast and finishes the activity.
     */
    public void bindDetails() {
        // Footer stays hidden until a successful reply shows it, so its actions can't run on unset
        // goods data.
        GoodsDetails.getInstance().foot.setVisibility(View.GONE);
        
        // The current date-time from Common is both the DES key for the user id and a request
        // parameter.
        String keycode = Common.getDateTime();
        
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("goodsid", GoodsDetails.getInstance().goodsid);
        params.put("latlng", spUtil.getLatlng());
        params.put("keycode", keycode);
        
        AsyncHttpUtil.post(getGoodsDetailsUrl, params, new JsonHttpResponseHandler() {

            public void onSuccess(JSONArray response) {
                // The fragment may already be detached when the reply arrives; nothing is touched
                // then.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Only the first array element is read. getString throws on a missing key,
                    // which sends control to the catch branch below.
                    String state = response.getJSONObject(0).getString("state"); 
                    response.getJSONObject(0).getString("stateinfo");
                    
                    if(state.equals("success"))
                    {
                        
                        String id = response.getJSONObject(0).getString("id");
                        String title = Common.DecodeJsonContent(response.getJSONObject(0).getString("title"));
                        String distance = response.getJSONObject(0).getString("distance");
                        String _price = response.getJSONObject(0).getString("price");
                        String _stock = response.getJSONObject(0).getString("stock");
                        // Values read and discarded still throw if absent, so the reply must
                        // contain them.
                        response.getJSONObject(0).getString("sales");
                        String cover = response.getJSONObject(0).getString("cover");
                        String cover_thumbnail = response.getJSONObject(0).getString("cover_thumbnail");
                        shopid = response.getJSONObject(0).getString("shopid");
                        String guserid = response.getJSONObject(0).getString("guserid");
                        response.getJSONObject(0).getString("type");
                        String shopname = response.getJSONObject(0).getString("shopname");
                        response.getJSONObject(0).getString("tel");
                        Common.DecodeJsonContent(response.getJSONObject(0).getString("address"));
                        response.getJSONObject(0).getString("loctree");
                        String strname = response.getJSONObject(0).getString("strname");
                        String favorite = response.getJSONObject(0).getString("favorite");
                        // latlng is expected as "lat,lng". Without a comma, index 1 throws and the
                        // activity is closed by the catch branch.
                        GoodsDetails.getInstance().slat = Double.valueOf(response.getJSONObject(0).getString("latlng").split(",")[0]);
                        GoodsDetails.getInstance().slng = Double.valueOf(response.getJSONObject(0).getString("latlng").split(",")[1]);
                        response.getJSONObject(0).getString("quickship");
                        
                        shareTitle = title;
                        shareImage = cover;
                        
                        // Share link built from the user id, strname and goods id.
                        shareUrl = "http://www.shop.example/share.aspx?m="+spUtil.getUserId()+"&reto=goods."+strname+"."+id;

                        tv_shopname.setText(""+shopname);
                        tv_distance.setText("约" + distance + "km");
                        tv_title.setText(title);
                        // A non-numeric stock or price throws and ends in the catch branch.
                        stock = Integer.valueOf(_stock);
                        price = Double.valueOf(_price);
                        
                        // Double's string form is used, so a price of "12" shows as "12.0".
                        tv_price.setText("￥"+price);
                        
                        GoodsDetails.getInstance().foot.setVisibility(View.VISIBLE);
                        GoodsDetails.getInstance().price = price;
                        GoodsDetails.getInstance().favorite = favorite;
                        GoodsDetails.getInstance().shopname = shopname;
                        GoodsDetails.getInstance().cover_thumbnail = cover_thumbnail;
                        GoodsDetails.getInstance().stock = stock;
                        GoodsDetails.getInstance().guserid = guserid;
                        // Only the exact string "true" switches the star icon. Otherwise the icon
                        // is left as it was.
                        if(favorite.equals("true")) {
                            GoodsDetails.getInstance().iv_addfav_icon.setImageResource(R.drawable.icon_red_star);
                        }
                        
                        imageLoader.DisplayImage(cover, iv_cover);
                        
                        
                    }
                    else
                    {
                        // Reply state other than "success": brief toast, then the whole details
                        // activity closes.
                        Common.createToastDialog(getActivity(), "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
                        getActivity().finish();
                    }
                } 
                catch (Exception e) {
                    // Any parse or conversion failure above lands here and also closes the
                    // activity.
                    Common.createToastDialog(getActivity(), "商品不存在或者已经下架", Toast.LENGTH_SHORT, false).show();
                    getActivity().finish();
                }
            }

            public void onFailure(Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                Common.createToastDialog(getActivity(), "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
                getActivity().finish();
            }
            
            // Runs after either outcome, so the share button appears even when the request failed.
            public void onFinish() {
                bt_share.setVisibility(View.VISIBLE);
            }
        });
    }
	
}
