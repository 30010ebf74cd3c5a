/*
 * Hosts the app's main screen, where a footer tab bar swaps fragments in the content area and a
 * full-screen "more" popup opens further screens. onCreate inflates the head and foot into their
 * placeholder layouts, wires the clicks, sets up the image loader, shows FragMain and registers a
 * chat broadcast receiver. onClick routes every tap: tab buttons reset all icons through
 * restoreFootBts before highlighting their own, and popup entries send a user whose stored id
 * equals "1000" to Login instead. getHunt posts to the hunt-list URL and hands the JSON array to
 * Hunt, and the back key must be pressed twice within two seconds before the app exits.
 */
package com.eltera.weplay;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.fragment.FragMain;
import com.eltera.fragment.FragMessage;
import com.eltera.fragment.FragPersonal;
import com.eltera.fragment.FragShopcart;
import com.eltera.socket.SocketClient;
import com.eltera.util.Blur;
import com.eltera.util.ScrollableImageView;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Date;

import org.json.JSONArray;

public class MainKaqi extends FragmentActivity implements View.OnClickListener {

	/**
	 * Window in milliseconds within which a second back press exits; onKeyDown compares the gap
	 * between presses against it.
	 */
	public static final long TWO_SECOND = 2000;
    /**
     * Last created instance, set at the end of onCreate and read through getInstance by other
     * classes.
     */
    private static MainKaqi mActivity = null;
    
    RelativeLayout  rl_body;
    
//    top defined of application
    public View head;
    
//    content defined of application
    LinearLayout fragment_contents;
    
//    foot defined of application
    public View foot;
    /**
     * Footer tab containers; onClick tells them apart by view id, and bt_more opens the popup
     * instead of switching fragments.
     */
    LinearLayout bt_home ; 
    LinearLayout bt_shopcart ;
    LinearLayout bt_personal ; 
    LinearLayout bt_more ; 
    LinearLayout bt_message ;
    
    /**
     * Icons that restoreFootBts sets to their plain drawables and onClick switches to the red
     * variant for the selected tab.
     */
    ImageView bt_home_icon ; 
    ImageView bt_shopcart_icon ;
    ImageView bt_personal_icon ; 
    
    ImageView bt_message_icon ; 
    
    /**
     * Badge views that other code can reach through the public fields; the receiver shows
     * bt_message_tips and choosing the message tab hides it.
     */
    public TextView bt_home_tips ; 
    public TextView bt_shopcart_tips ;
    public TextView bt_personal_tips ; 
    public TextView bt_message_tips ;
    
    Dialog dialog_loading;
    
//    popup for the more menu
    View v_popup_main;
    /**
     * Rebuilt on each showMain call around the same v_popup_main view; onClick and the close
     * button dismiss it when present.
     */
    PopupWindow popup_main;
    /**
     * Popup entries that each open a screen only when the stored user id is not "1000", and Login
     * otherwise.
     */
    LinearLayout bt_shop ; 
	LinearLayout bt_favorite ; 
	LinearLayout bt_attention ; 
	LinearLayout bt_shiper ; 
	LinearLayout bt_hunt ; 
 
    int screenWidth;
    
    LinearLayout ll_more;
    ScrollableImageView rl_more;
    FrameLayout fl_popup;
    
    LinearLayout layoutHead ; 
    LinearLayout layoutFoot ;
    
    private MsgReceiver msgReceiver;

    private Animation anim;

	LayoutInflater inflater;

    /**
     * Runs on the main thread, so the background thread in startBlurThread posts here to touch
     * views: what 1 raises the blur alpha one step, and what 2 hides fl_popup.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            	case 1: {
            		startShowBlur();
            		break;
            	}
            	case 2: {
                    fl_popup.setVisibility(View.INVISIBLE);
            		break;
            	}
            }
        }
    };
    
    /**
     * Fade level from 0 to 255; startShowBlur raises it, and the alpha loop in startBlurThread
     * stops once it reaches 255.
     */
    int alphaMore = 0;
    
    String TAG="==main==";
	
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	/**
	 * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
	 * always shows the prompt.
	 */
	long firstTime;
	
	SocketClient proxy;
	
	/**
	 * Service endpoints; only getHuntListUrl is posted to in this class.
	 */
	String indexUrl = "http://api.shop.example/android/2014-10-10/getIndex.aspx";
	String getCategoryUrl = "http://api.shop.example/android/2014-10-10/getCategory.aspx";
	String getHuntListUrl = "http://api.shop.example/android/2014-10-10/getHuntList.aspx";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set first because every findViewById below looks up views in it.
		setContentView(R.layout.activity_main_kaqi);
        
		inflater = LayoutInflater.from(this);
		fragment_contents = (LinearLayout) findViewById(R.id.fragment_contents);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		
		dialog_loading = Common.createLoadingDialog(this, "");

		// Head and foot are inflated separately and placed into placeholder layouts that
		// removeAllViews empties first, so only one copy is ever attached.
		head = inflater.inflate(R.layout.head_main_kaqi, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
        
		foot = inflater.inflate(R.layout.foot_main_kaqi, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);   
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);   
		
		// Foot views are looked up on the inflated foot rather than the activity, since foot is
		// their parent.
		bt_home = (LinearLayout) foot.findViewById(R.id.bt_home);
		bt_message = (LinearLayout) foot.findViewById(R.id.bt_message);
		bt_more = (LinearLayout) foot.findViewById(R.id.bt_more);
		bt_personal = (LinearLayout) foot.findViewById(R.id.bt_personal);
		bt_shopcart = (LinearLayout) foot.findViewById(R.id.bt_shopcart);
		     
        bt_home.setOnClickListener(this);
        bt_shopcart.setOnClickListener(this);
        bt_personal.setOnClickListener(this);
        bt_more.setOnClickListener(this);
        bt_message.setOnClickListener(this);
		bt_home_icon = (ImageView)foot.findViewById(R.id.bt_home_icon);
		bt_message_icon = (ImageView)foot.findViewById(R.id.bt_message_icon);
		bt_personal_icon = (ImageView)foot.findViewById(R.id.bt_personal_icon);
		bt_shopcart_icon = (ImageView)foot.findViewById(R.id.bt_shopcart_icon);
		
		bt_home_tips = (TextView)foot.findViewById(R.id.bt_home_tips);
		bt_message_tips = (TextView)foot.findViewById(R.id.bt_message_tips);
		bt_personal_tips = (TextView)foot.findViewById(R.id.bt_personal_tips);
		bt_shopcart_tips = (TextView)foot.findViewById(R.id.bt_shopcart_tips);
	  
    	// Popup content is inflated once and reused by every PopupWindow that showMain creates, so
    	// its listeners only need wiring here.
    	v_popup_main = inflater.inflate(R.layout.popup_main, null);
    	   
    	LinearLayout bt_close = (LinearLayout) v_popup_main.findViewById(R.id.bt_close);
    	   
    	bt_close.setOnClickListener(new View.OnClickListener(){
    		   		
    		@Override
    		public void onClick(View v) {
    			if (popup_main != null) {
        			popup_main.dismiss();	
    			}
    		}
    	});
    	 
    	bt_shop = (LinearLayout) v_popup_main.findViewById(R.id.bt_shop);
    	bt_shop.setOnClickListener(this);
    	 
    	bt_favorite = (LinearLayout) v_popup_main.findViewById(R.id.bt_favorite);
    	bt_favorite.setOnClickListener(this);
    	 
    	bt_attention = (LinearLayout) v_popup_main.findViewById(R.id.bt_attention);
    	bt_attention.setOnClickListener(this);
    	 
    	bt_shiper = (LinearLayout) v_popup_main.findViewById(R.id.bt_shiper);
    	bt_shiper.setOnClickListener(this);
    	
    	bt_hunt = (LinearLayout) v_popup_main.findViewById(R.id.bt_hunt);
    	bt_hunt.setOnClickListener(this);
    	
    	// Must run before any fragment uses ImageLoader, so it comes before the first transaction.
    	configImageLoader();
    	 
    	FragMain fragMain = new FragMain();  // 加载FragMain栏目, Home默认页面
    	  
        FragmentManager fm = getSupportFragmentManager();  // 打开Fragment管理器
        FragmentTransaction transaction = fm.beginTransaction();
      	transaction.replace(R.id.fragment_contents, fragMain);
        transaction.commit();
       
        // Home is the default tab, so its icon starts red to match the fragment just committed.
        bt_home_icon.setImageResource(R.drawable.icon_red_home);
        spUtil = new SharedPreferenceUtil(this, "loginState");
        
        msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.eltera.weplay.RECEIVER");
		// Only senders holding the given permission can deliver this action; onDestroy unregisters
		// the receiver to match this call.
		registerReceiver(msgReceiver, intentFilter, "com.eltera.weplay.permission.RECEIVER", null);
        
		mActivity = this;	
	}
	
	/**
	 * Returns mActivity as it stands, which is null until the first onCreate finishes.
	 */
	public static MainKaqi getInstance(){  
        return (mActivity != null) ? mActivity : null;  
    }  
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {

    	// A fresh transaction is opened on every click, but it is committed only in the tab
    	// branches.
    	FragmentManager fm = getSupportFragmentManager();  // 打开Fragment管理器
    	FragmentTransaction transaction = fm.beginTransaction();
    	
    	Bundle b = new Bundle();
    	
		// Any tap, including tab buttons, first closes the popup so it does not stay over the new
		// content.
		if (popup_main != null) {
			popup_main.dismiss();	
		}
		
    	// Tab branches clear all icons, highlight one, and replace the content fragment with a new
    	// instance; the popup branches start activities instead.
    	switch (v.getId()) {
    		case R.id.bt_home: {
		    	restoreFootBts();
		    	FragMain fragHome = new FragMain();
		    	
        		bt_home_icon.setImageResource(R.drawable.icon_red_home);
        		transaction.replace(R.id.fragment_contents, fragHome);
        		transaction.commit();  
		    	break;
		    }
    		case R.id.bt_shopcart: {
		    	restoreFootBts();
		    	FragShopcart fragShopcart = new FragShopcart();
		    	
        		bt_shopcart_icon.setImageResource(R.drawable.icon_red_shopcart);
        		transaction.replace(R.id.fragment_contents, fragShopcart);
        		transaction.commit();   
		    	break;
		    }
    		case R.id.bt_personal: {
		    	restoreFootBts();
		    	FragPersonal fragPersonal = new FragPersonal();
		    	
        		bt_personal_icon.setImageResource(R.drawable.icon_red_personal);
        		transaction.replace(R.id.fragment_contents, fragPersonal);
        		transaction.commit();   	
		    	break;
		    }
		    case R.id.bt_message: {
		    	restoreFootBts();
		    	FragMessage fragMessage = new FragMessage();
		    	
        		bt_message_icon.setImageResource(R.drawable.icon_red_message);        		
        		transaction.replace(R.id.fragment_contents, fragMessage);
        		transaction.commit();     	
        		
        		// Opening the message tab hides the badge that MsgReceiver showed.
        		bt_message_tips.setVisibility(View.GONE);
		    	
		    	break;
		    }
		    case R.id.bt_more: {
		    	showMain();
		    	break;
		    }
		    case R.id.bt_shop: {	 
        		// A stored id of "1000" routes to Login; any other id opens the requested screen.
        		if (!spUtil.getUserId().equals("1000")) {
        			Intent intent = new Intent(this, ShopHome.class);
        			startActivity(intent);
        		}
        		else {
        			Intent intent = new Intent(this, Login.class);
        			startActivity(intent);
        		}
		    	break;
		    }
    		case R.id.bt_favorite: {
			    if (!spUtil.getUserId().equals("1000")) {
	    			Intent intent = new Intent(this, Favorites.class);
	    			startActivity(intent);
	    		}
	    		else {
	    			Intent intent = new Intent(this, Login.class);
	    			startActivity(intent);
	    		}
		    	break;
		    }
		    case R.id.bt_attention: {
		    	if (!spUtil.getUserId().equals("1000")) {
	    			Intent intent = new Intent(this, MyAttention.class);
	    			startActivity(intent);
	    		}
	    		else {
	    			Intent intent = new Intent(this, Login.class);
	    			startActivity(intent);
	    		}
		    	break;
		    }
		    case R.id.bt_shiper: {
			    if (!spUtil.getUserId().equals("1000")) {
	    			Intent intent = new Intent(this, Tasker.class);
	    			startActivity(intent);
	    		}
	    		else {
	    			Intent intent = new Intent(this, Login.class);
	    			startActivity(intent);
	    		}
		    	break;
		    }
		    case R.id.bt_hunt: {
		    	if (!spUtil.getUserId().equals("1000")) {
		    		// Logged-in path fetches data first; Hunt starts only from the success
		    		// callback of getHunt.
		    		getHunt();
	    		}
	    		else {
	    			Intent intent = new Intent(this, Login.class);
	    			startActivity(intent);
	    		}
		    	break;
		    }
    	}   	
    }
	
	/**
	 * Shows the loading dialog, posts the request and leaves the dialog to onFinish, which runs
	 * after either success or failure.
	 */
	public void getHunt()
	{
		dialog_loading.show();
		
		// The same date-time string serves as the DES key for the user id and is also sent as
		// keycode, so the server receives the key with the ciphertext.
		final String keycode =  Common.getDateTime();
		RequestParams params = new RequestParams();	
		params.put("userid",  EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					Intent i = new Intent(MainKaqi.this, Hunt.class);
    				Bundle data = new Bundle();
    				data.putString("from", "main");
    				// The response travels as its JSON text under "json", with "from" set to
    				// "main" so Hunt knows where it was started from.
    				data.putString("json", "" + response.toString());
    				i.putExtras(data);
					MainKaqi.this.startActivity(i);
				} catch (Exception e) {
					// Any exception while building or starting the intent shows the same toast as
					// a network failure.
					Common.createToastDialog(MainKaqi.this, "数据错误，请稍后再试", 2000, false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				Common.createToastDialog(MainKaqi.this, "数据错误，请稍后再试", 2000, false).show();
			}
			
			@Override
            public void onFinish() {
                dialog_loading.dismiss();
            }
		});
	}
	
	/**
	 * Closes any earlier popup before creating a new one, so no more than one is shown at once.
	 */
	public void showMain() {
		
		if (popup_main != null) {
			popup_main.dismiss();	
		}
		
	   	// Both dimensions are MATCH_PARENT, so the popup covers the whole window, centred on
	   	// rl_body.
	   	popup_main = new PopupWindow(v_popup_main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	 					   				    
	    popup_main.setFocusable(true);
	    popup_main.setOutsideTouchable(true);
	    // On older Android versions a PopupWindow handles outside touches and the back key only
	    // when it has a background, so an empty drawable is set.
	    popup_main.setBackgroundDrawable(new BitmapDrawable());  // 重要，这里需要一个空白背景
	    
		popup_main.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	
	public void refreshData() {
		Common.createToastDialog(MainKaqi.this, "ok", 1000, false).show();	
	}
	
	/**
	 * Resets every footer icon to its plain drawable; callers set the red icon afterwards, so
	 * exactly one tab stays highlighted.
	 */
	public void restoreFootBts() {
		bt_home_icon.setImageResource(R.drawable.icon_home);  		
		bt_message_icon.setImageResource(R.drawable.icon_message);
		bt_personal_icon.setImageResource(R.drawable.icon_personal);
		bt_shopcart_icon.setImageResource(R.drawable.icon_shopcart);
	} 
	
	/**
	 * "alpha" sends message 1 repeatedly until alphaMore hits 255, and "out" waits 400 ms and
	 * sends message 2 once; any other value does nothing.
	 */
	private void startBlurThread(final String item) {
		
        new Thread(new Runnable() {
            @Override
            public void run() {
            	
                if (item.equals("alpha")) {	
                    // alphaMore changes on the main thread through the handler, and this loop only
                    // reads it; it sleeps 300 ms between sends once alphaMore is above 0.
                    while (alphaMore != 255) {
                        try {
                            if (alphaMore != 0)
                                Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        android.os.Message msg = new android.os.Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } else if (item.equals("out")) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    android.os.Message msg = new android.os.Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }           
            }
        }).start();
    }
    
    /**
     * Plays the bottom push-in animation on ll_more over 500 ms, and fillAfter keeps it at its end
     * state.
     */
    private void startPushIn(){ 
        anim = AnimationUtils.loadAnimation(this, R.anim.dialog_push_bottom_in);
        
        anim.setDuration(500);
        anim.setFillAfter(true);
        ll_more.startAnimation(anim);
    }    
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startShowBlur() {
    	// Adds 10 per step and clamps at 255, so from 0 the values run 10, 20, ..., 250 and then
    	// 255, which is 26 steps and ends the alpha loop.
    	alphaMore += 10;
        if (alphaMore > 255)
        	alphaMore = 255;
        rl_more.setAlpha(alphaMore);
        rl_more.invalidate();
        fl_popup.setAlpha(alphaMore);
        fl_popup.invalidate();
    }
    
    /**
     * Captures the content view's drawing cache, scales it to screenWidth with the aspect ratio
     * kept, blurs it and gives it to rl_more, then starts the fade-in.
     */
    private void updateView(int screenWidth) {
        ViewGroup v = (ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).findViewById(android.R.id.content);
        View v2 = v.getChildAt(0);

        v2.setDrawingCacheEnabled(true);
        v2.buildDrawingCache();

        Bitmap bmpBlurred = v2.getDrawingCache();
        // Height is scaled by the same factor as width: a 720×1280 capture at screenWidth 360
        // becomes 360×640.
        bmpBlurred = Bitmap.createScaledBitmap(bmpBlurred, screenWidth, (int) (bmpBlurred.getHeight() * (float) screenWidth / bmpBlurred.getWidth()), false);
        bmpBlurred = Blur.fastblur(this, bmpBlurred, 12);
        
        rl_more.setoriginalImage(bmpBlurred);  
        
        startBlurThread("alpha");
       
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 判断用户是否点击了“返回键”
            long secondTime = new Date().getTime();// 获取当前时间，计算当前时间和firstTime的时间差
            // Example: a press at 10000 ms with firstTime 0 gives a gap of 10000, above 2000, so
            // the toast shows and firstTime becomes 10000; a press at 11500 gives a gap of 1500
            // and exits.
            if (secondTime - firstTime > TWO_SECOND) {
				Common.createToastDialog(MainKaqi.this, "再按一次后退键退出应用程序", 2000, false).show();
                firstTime = secondTime;// 赋值给firstTime
            } else {
            	BaiduLocation.getInstance().exit();
            }
            // Back is always consumed here, so the default back handling never finishes the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
        // The support library puts a fragment index in the upper 16 bits of request codes started
        // from fragments and routes those itself in super, so only codes with zero upper bits are
        // forwarded. For example, 5 reaches a shown FragPersonal, but 0x10005 does not.
        if ((requestCode >> 16) == 0 && shown instanceof FragPersonal) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(msgReceiver);
		// Clears both the memory and disc caches, so images are fetched again on the next launch.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		super.onDestroy();
    }
	
	/**
	 * Per-instance flag, so each new MainKaqi calls init on the shared ImageLoader again.
	 */
	boolean isSetImageLoader = false;
	
	/**
	 * 配置ImageLoader
	 */
	private void configImageLoader() {
		if (!isSetImageLoader) {
			// Downloaded images go to the disc cache but not the memory cache, use RGB_565 bitmaps
			// and are decoded with power-of-two subsampling.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.icon_stub)          //    加载开始默认的图片
					.showImageForEmptyUri(R.drawable.icon_empty)  //没有图片资源时的默认图片
					.showImageOnFail(R.drawable.icon_error)        //加载图片出现问题，会显示的图片
					.cacheInMemory(false)                          //设置下载的图片是否缓存在内存中
					.cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)  //设置图片的缩放方式
					.build();                                      //创建配置过得DisplayImageOption对象
			// Three low-priority loader threads take the newest requests first (LIFO), and disc
			// files are named by an MD5 of the image URI.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(options)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new WeakMemoryCache())
					.threadPoolSize(3)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			ImageLoader.getInstance().init(config); 
			isSetImageLoader = true;
		}
	}
    
	/**
	 * Handles "Chat" broadcasts only, showing the message badge when the message's receiveid
	 * equals the stored user id.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("BroadcaseType").equals("Chat")) {
    			
    			String id = intent.getStringExtra("id");
    			String name = intent.getStringExtra("name");
    			String userid = intent.getStringExtra("userid");
    			String receiveid = intent.getStringExtra("receiveid");
    			String photo = intent.getStringExtra("photo");
    			String title = intent.getStringExtra("title");
    			String contents = intent.getStringExtra("contents");
    			String pubdate = intent.getStringExtra("pubdate");
    			String type = intent.getStringExtra("type");
    			String itemid = intent.getStringExtra("itemid");
    			String msgtype = intent.getStringExtra("msgtype");
    			
    			if (receiveid.equals(spUtil.getUserId())) {
    				bt_message_tips.setVisibility(View.VISIBLE);
    			}
    		}
		}
	}
}
