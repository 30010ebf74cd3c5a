/*
 * Shows one goods item on a vertically paged screen and lets the user add it to the cart, buy it
 * at once, chat with the seller or toggle it as a favorite. onCreate wires the header, footer and
 * popup buttons to onClick, which routes cart and buy-now through one shared popup editor;
 * isJustBuy records which button opened it so the popup's buy button either starts Buy or calls
 * insertShopcart. Cart and favorite requests post form parameters asynchronously and report the
 * first JSON object's state in toasts. Public fields such as price, stock, guserid and slat are
 * only read here, so they must hold values before those buttons are used.
 */
package com.eltera.weplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.fragment.FragGoodsDetailsCover;
import com.eltera.fragment.FragGoodsDetailsInfo;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GoodsDetails extends FragmentActivity implements View.OnClickListener{
	String TAG="==Goods details==";
	LayoutInflater inflater;
	LinearLayout layoutHead,layoutFoot;
	/**
	 * Public so other classes can reach the inflated header and footer rows.
	 */
	public View head,foot;
	LinearLayout bt_goback,bt_favorite,bt_addcart, bt_chat, bt_share,bt_addfav,bt_justbuy;
	public ImageView iv_addfav_icon;
	PopupWindow popup_buy_editor;
	public ProgressBar pb_progress;
	/**
	 * Content view of the buy editor, inflated once in onCreate and reused by every PopupWindow
	 * that showBuyEditor creates.
	 */
	View v_popup_buy_editor;
	TextView tv_price,tv_stock, tv_title;
	EditText et_sum,et_message;
	TextView bt_addsum,bt_minussum,bt_buy;
	LinearLayout bt_close,bt_popup_goback;
	ImageView iv_cover;
	RelativeLayout rl_body;
	ImageLoader imageLoader;
	
	/**
	 * Holds two pages: index 0 is the cover fragment and index 1 is the info fragment, in the
	 * order onCreate adds them.
	 */
	public DirectionalViewPager vp_details;//viewpager
    
    String insertShopcartUrl="http://api.shop.example/android/2015-08-18/insertShopcart.aspx";
    String insertFavoriteUrl="http://api.shop.example/android/2015-08-18/insertFavorite.aspx";
    
    /**
     * Kept as the strings "true" or "false"; insertFavorite sets it from the server's statecode.
     */
    public String favorite="false";
    /**
     * Sent as the favorite request's type parameter.
     */
    public String type="goods";
    
    SharedPreferenceUtil spUtil;
    public String goodsid,cover_thumbnail,guserid,shopname;
    /**
     * Upper bound for the quantity the plus button can reach; with 0 the plus button never raises
     * the quantity.
     */
    public int stock=0;
    /**
     * slat must be non-zero before insertShopcart will post anything.
     */
    public double price,slat=0,slng=0;
    String shareTitle="",shareImage="",shareText="",shareUrl="";
    private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Set to the newest instance in onCreate and never cleared here.
	 */
	public static GoodsDetails mActivity=null;
	/**
	 * True when the popup was opened from buy-now, false when it was opened from add-to-cart.
	 */
	boolean isJustBuy=false;//是否是马上购买
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_details);
		
		BaiduLocation.getInstance().addActivity(this);//加入activity堆栈
		
		inflater=LayoutInflater.from(this);
		rl_body=(RelativeLayout)findViewById(R.id.rl_body);
		vp_details=(DirectionalViewPager)findViewById(R.id.vp_details);
		vp_details.setOrientation(DirectionalViewPager.VERTICAL);//设置垂直拖动
		// 自定义head头部
		head = inflater.inflate(R.layout.head_goods_details, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clearing the container first means the inflated header is its only child.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("商品详细");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		bt_favorite=(LinearLayout)head.findViewById(R.id.bt_favorite);
		bt_favorite.setOnClickListener(this);
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
		bt_share=(LinearLayout)head.findViewById(R.id.bt_share);
		bt_share.setOnClickListener(this);
		
		// 自定义foot配置
		foot = inflater.inflate(R.layout.foot_goods_details, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_addcart=(LinearLayout)foot.findViewById(R.id.bt_addcart);
		bt_addcart.setOnClickListener(this);
		bt_addfav=(LinearLayout)foot.findViewById(R.id.bt_addfav);
		bt_addfav.setOnClickListener(this);
		iv_addfav_icon=(ImageView)foot.findViewById(R.id.iv_addfav_icon);
		bt_justbuy=(LinearLayout)foot.findViewById(R.id.bt_justbuy);
		bt_justbuy.setOnClickListener(this);
		bt_chat=(LinearLayout)foot.findViewById(R.id.bt_chat);
		bt_chat.setOnClickListener(this);
		
		//自定义加入购物车b编辑器
		v_popup_buy_editor=inflater.inflate(R.layout.popup_buy_editor, null);
		et_sum=(EditText)v_popup_buy_editor.findViewById(R.id.et_sum);
		bt_buy=(TextView)v_popup_buy_editor.findViewById(R.id.bt_buy);
		bt_buy.setOnClickListener(this);
		bt_minussum=(TextView)v_popup_buy_editor.findViewById(R.id.bt_minussum);
		bt_addsum=(TextView)v_popup_buy_editor.findViewById(R.id.bt_addsum);
		bt_minussum.setOnClickListener(this);
		bt_addsum.setOnClickListener(this);
		tv_price=(TextView)v_popup_buy_editor.findViewById(R.id.tv_price);
		tv_stock=(TextView)v_popup_buy_editor.findViewById(R.id.tv_stock);
		iv_cover=(ImageView)v_popup_buy_editor.findViewById(R.id.iv_cover);
		bt_close=(LinearLayout)v_popup_buy_editor.findViewById(R.id.bt_close);
		// Only hides the popup; the quantity typed into et_sum stays for the next time it opens.
		bt_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(popup_buy_editor!=null){popup_buy_editor.dismiss();}				
			}
		});
		
		spUtil=new SharedPreferenceUtil(this,"loginState");
		mActivity=this;
		
		// The launching intent must carry a goodsid string extra; surrounding whitespace is
		// trimmed off.
		goodsid=this.getIntent().getStringExtra("goodsid").trim();

		
		//设置高度
		imageLoader=new ImageLoader(this, Common.getWindowWidth(this));
		
		//ViewPager添加fragment
		mFragments.add(FragGoodsDetailsCover.newInstance());
		mFragments.add(FragGoodsDetailsInfo.newInstance());
		//实例化adapter
		AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager(),mFragments);
		//设置adapter
		vp_details.setAdapter(adapter);
		//viewpager滑动监听        
		vp_details.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				// Position 1 is the info page, so the title changes while that page is showing and
				// goes back on the cover page.
				if(position==1){
					tv_title.setText("图文详情");
				}else{
					tv_title.setText("商品详细");
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	/**
	 * Returns the same value as mActivity, which is null until the first onCreate.
	 */
	public static GoodsDetails getInstance()
	   {  
	     if(mActivity!=null){
	       return mActivity;  
	     }
	     return null;
	   }
	@Override
	public void onClick(View v) {		
		InputMethodManager imm=(InputMethodManager)GoodsDetails.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch(v.getId()){
			case R.id.bt_goback:
				this.finish();
				break;		
			case R.id.bt_addcart://添加购物车
				// Every guarded action below treats the stored user id "1000" alike: it opens
				// Login instead of running the action.
				if(!spUtil.getUserId().equals("1000")){
					isJustBuy=false;
					showBuyEditor();
				}else{
					Intent i=new Intent(this,Login.class);
					startActivity(i);
				}				
				break;
			case R.id.bt_chat:
				if(!spUtil.getUserId().equals("1000")){
					Bundle data=new Bundle();
					// guserid and shopname are passed to Chat as the peer's id and name.
					data.putString("userid",guserid);
					data.putString("username",shopname);
					Intent i=new Intent(this,Chat.class);
					i.putExtras(data);
					startActivity(i);
				}else{
					Intent i=new Intent(this,Login.class);
					startActivity(i);
				}
				break;
			case R.id.bt_addfav://添加收藏
				if(!spUtil.getUserId().equals("1000")){
					insertFavorite();
				}else{
					Intent i=new Intent(this,Login.class);
					startActivity(i);
				}
				break;
			case R.id.bt_justbuy://马上购买			
				if(!spUtil.getUserId().equals("1000")){
					isJustBuy=true;
					showBuyEditor();
					
				}else{					
					Intent i=new Intent(this,Login.class);
					startActivity(i);
				}
				break;
			case R.id.bt_minussum://减1
					// The quantity never drops below 1: from 3 with price 2.5 it becomes 2 and the
					// label shows 5.0, while at 1 nothing changes.
					int minusum=getSum();
					if(minusum>=2){
						minusum=minusum-1;
						et_sum.setText(String.valueOf(minusum));
						tv_price.setText("￥"+(minusum*price));
					}
					break;
			case R.id.bt_addsum://加1
					int addsum=getSum();
					// Raises the quantity only while it is below stock, so with stock 5 a quantity
					// of 5 stays 5.
					if(addsum<stock){
						addsum=addsum+1;
						et_sum.setText(String.valueOf(addsum));
						tv_price.setText("￥"+(addsum*price));
					}
					break;
			case R.id.bt_buy://立即购买
				// guserid must be set before this button is pressed; when it equals the current
				// user id, the purchase is refused with a toast.
				if(!guserid.equals(spUtil.getUserId())){
					if(isJustBuy){//马上购买
						int sum=getSum();						
						Bundle data=new Bundle();
						// goodsid must be numeric text here, because it is parsed into an int
						// extra for Buy.
						data.putInt("goodsid",Integer.valueOf(goodsid));
						data.putInt("sum",sum);
						data.putDouble("price",price);
						data.putString("msg","");
						Intent i=new Intent(this,Buy.class);
						i.putExtras(data);
						startActivity(i);
						// Finishing after starting Buy takes this screen off the back stack.
						this.finish();		
					}else{//添加到购物车
						insertShopcart();
					}
				}else{
					Common.createToastDialog(GoodsDetails.this, "不能购买自己的商品", 0, false).show();
				}
				
				break;
		}
	}
	
	/**
	 * 显示编辑器窗口
	 */
	public void showBuyEditor(){
		
		// Dismissing the old popup first matters, because the same content view is handed to the
		// new PopupWindow.
		if(popup_buy_editor!=null){
			popup_buy_editor.dismiss();
		}
		// Shows the unit price, not price times the quantity already in et_sum; the plus and minus
		// buttons update it later.
		tv_price.setText("￥"+price);
		tv_stock.setText("库存"+stock+"件");
		imageLoader.DisplayImage(cover_thumbnail, iv_cover);
		popup_buy_editor=new PopupWindow(v_popup_buy_editor,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		popup_buy_editor.setFocusable(true);//获取焦点
		popup_buy_editor.setOutsideTouchable(true);//设置PopupWindow可触摸
		// A background drawable is what lets touches outside the popup dismiss it on older Android
		// versions.
		popup_buy_editor.setBackgroundDrawable(new BitmapDrawable());//设置背景
		popup_buy_editor.showAtLocation(rl_body,Gravity.CENTER, 0, 0);//显示位置
	}
	/**
	 * 插入购物车
	 */
	public void insertShopcart(){
        // slat is public and is not set in this class, so a value of 0 shows the waiting toast and
        // sends no request.
        if(slat!=0){
        	int sum=getSum();
            // The same keycode string encrypts the user id and is sent in the clear beside it.
            String keycode=Common.getDateTime();            
            RequestParams params=new RequestParams();
            params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
            params.put("goodsid",goodsid);
            params.put("sum",String.valueOf(sum));
            params.put("msg","");
            params.put("keycode",keycode);
            AsyncHttpUtil.post(insertShopcartUrl, params, new JsonHttpResponseHandler(){
    			@Override
    			public void onFailure(Throwable e) {
    				Common.createToastDialog(GoodsDetails.this, "网络异常，请稍后再试e="+e.getMessage(), 2000, false).show();
    			}
    			@Override
    			public void onFinish() {
    			}
    			@Override
    			public void onSuccess(JSONArray jsonArray) {
                    try{
                            // Only the first object of the response array is read; a missing key
                            // throws and ends in the catch's data-error toast.
                            String state=jsonArray.getJSONObject(0).getString("state");
                            String statecode=jsonArray.getJSONObject(0).getString("statecode");
                            String stateinfo=jsonArray.getJSONObject(0).getString("stateinfo");
                            if(state.equals("success")){
                            		Common.createToastDialog(GoodsDetails.this, "已添加到购物车", 2000, false).show();
                    				
                    				// The popup is closed only on success, so the user can retry
                    				// after an error message.
                    				if(popup_buy_editor!=null){
                    					popup_buy_editor.dismiss();
                    				}
                            }else{
                            	Common.createToastDialog(GoodsDetails.this, stateinfo, 2000, false).show();
                            }
                    }catch(Exception e){
                            Common.createToastDialog(GoodsDetails.this, "数据错误，请稍后再试", 2000, false).show();
    				}
    			}});
        }else{
        	Common.createToastDialog(GoodsDetails.this, "正在加载位置", 2000, false).show();
        }
	}
	/**
	 * 添加收藏
	 */
	public void insertFavorite(){
		// The header's favorite button stays disabled until onFinish re-enables it.
		bt_favorite.setEnabled(false);
		String keycode=Common.getDateTime();		
		RequestParams params=new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("fid",goodsid);
		params.put("type",type);		
		params.put("keycode",keycode);	
		// The server toggles the favorite: statecode add_success or del_success picks the star
		// icon and the favorite string.
		AsyncHttpUtil.post(insertFavoriteUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(GoodsDetails.this, "网络异常，请稍后再试", 0, false).show();
			}
			@Override
			public void onFinish() {
				// onFinish re-enables the button whether the request succeeded or failed.
				bt_favorite.setEnabled(true);
			}
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
                    String state=jsonArray.getJSONObject(0).getString("state");
                    String stateinfo=jsonArray.getJSONObject(0).getString("stateinfo");
                    String statecode=jsonArray.getJSONObject(0).getString("statecode");
                    // Any other statecode under success still shows stateinfo but leaves the icon
                    // and favorite unchanged.
                    if(state.equals("success")){
                    	if(statecode.equals("add_success")){
                        	iv_addfav_icon.setImageResource(R.drawable.icon_red_star);
                        	favorite="true";
                        }else if(statecode.equals("del_success")){
                        	iv_addfav_icon.setImageResource(R.drawable.icon_star);
                        	favorite="false";
                        }
                        Common.createToastDialog(GoodsDetails.this, stateinfo, 0, false).show();
                    }else{
                    	Common.createToastDialog(GoodsDetails.this, stateinfo, 0, false).show();
                    }
				}catch(Exception e){
					Common.createToastDialog(GoodsDetails.this, "数据错误，请稍后再试", 0, false).show();
				}	
			}});
	}
	//读取数量，空或无效时按1件
	private int getSum(){
		try{
			return Integer.valueOf(et_sum.getText().toString().trim());
		}catch(NumberFormatException e){
			return 1;
		}
	}
	//viewpage的adapter
	 public class AdapterViewPager extends FragmentPagerAdapter {//继承FragmentPagerAdapter
		 	private List<Fragment> mFragmentList;
		 	private static final int TAB_COUNT = 2;//viewpager个数
		    public AdapterViewPager(FragmentManager fm, List<Fragment> fragments) {
		        super(fm);
		        mFragmentList = fragments;
		    }
		    @Override
		    public Fragment getItem(int position) {
		    	Fragment selected;
                // Returns null for every position when the list holds fewer than TAB_COUNT
                // fragments.
                if (mFragmentList != null && mFragmentList.size()>=TAB_COUNT){
                	selected=mFragmentList.get(position);
                }else{
                	selected=null;
                }
                return selected;
		    }
		    @Override
		    public int getCount() {
		    	// Counts from the list itself rather than TAB_COUNT; a null list yields no pages.
		    	if(mFragmentList!=null){
		    		return mFragmentList.size();
		    	}else{
		    		return 0;
		    	}
		    	
		    }
		    /**
		     * The empty body skips FragmentPagerAdapter's detach step, so a page stays attached
		     * after it scrolls away.
		     */
		    @Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		    }
	}

	
}
