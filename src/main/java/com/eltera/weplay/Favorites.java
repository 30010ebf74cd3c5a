/*
 * Shows the user's favourite goods in a two-column pull-to-refresh grid loaded from the
 * getFavorites endpoint. onCreate builds the header and grid, reads the stored location and calls
 * bindFavorites. On its first success, bindFavorites creates the adapter and attaches the
 * item-click and refresh listeners. Pulling down calls refreshData, which reloads from row zero
 * and replaces goodsList's contents; pulling up calls loadMoreData, which sends the highest "row"
 * seen so far as toprow and appends the results. All three share goodsList, topRow and
 * adapter_goods, and getInstance hands the last created screen to other classes.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterGoods;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Favorites extends Activity implements View.OnClickListener
{
	/**
	 * Set at the end of onCreate and never cleared in this class, so getInstance keeps returning
	 * this screen even after it finishes.
	 */
	private static Favorites mActivity = null;
	
	String TAG = "==Favorites==";
	String getFavoritesUrl = "http://api.example/android/2014-10-10/getFavorites.aspx";

    LayoutInflater inflater;
    View head,foot;
    LinearLayout layoutHead,layoutFoot,bt_goback,bt_right;
	RelativeLayout rl_body;
	TextView tv_msgshow;
    // 声明一个加载进度提示框 
    Dialog dialog_loading;
	
	//控件
    TextView tv_title;
    TextView tv_right;
	ProgressBar pb_progress;
	
	GridView mListView;	//显示收藏的列表
	public PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView;	//刷新后给出反应
	AdapterGoods adapter_goods;
	
    //声明一个SP
    SharedPreferenceUtil spUtil;
	SQLiteDatabase db ;	//声明一个数据库对象
	
	//声明一个goods的数组的数组
	ArrayList<HashMap<String, String>> goodsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the raw array from the last bindFavorites success, where only its length is used.
	 */
	JSONArray jsonGoods = new JSONArray();
	/**
	 * Highest "row" value received so far, which loadMoreData sends as toprow to ask for the next
	 * page; refreshData resets it to 0 before refilling.
	 */
	int topRow = 0;
	
	/**
	 * Default that applies only until onCreate overwrites it with the stored location.
	 */
	String latlng = "0.0,0.0";	//经纬度
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_favorites);
	
		//将该Activity添加到百度地图工具类中的任务列表
        BaiduLocation.getInstance().addActivity(this);
		
		//预备一个inflater准备使用
       	inflater = LayoutInflater.from(this);
       	
       	/////////////////////////////////////////
        // 控件的声明和初始化
    	/////////////////////////////////////////
       	rl_body = (RelativeLayout)findViewById(R.id.rl_body);
       	tv_msgshow = (TextView)findViewById(R.id.tv_msgshow);
       	tv_msgshow.setText("没有收藏");
       	mPullToRefreshListView = (PullToRefreshGridView)findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// getRefreshableView gives the inner GridView that holds the adapter; it is set to two
		// columns with 10-pixel gaps both ways.
		mListView.setNumColumns(2);
		mListView.setHorizontalSpacing(10); // 列表列之间的水平距离
		mListView.setVerticalSpacing(10); // 列表行之间的垂直距离
		mListView.setGravity(Gravity.CENTER);
        
        // 页头
       	head = inflater.inflate(R.layout.head_common, null);
       	layoutHead = (LinearLayout) findViewById(R.id.head);
       	// 先移除，在添加
       	layoutHead.removeAllViews();
       	layoutHead.addView(head);
        
       	// 页头：标题
       	tv_title = (TextView)head.findViewById(R.id.tv_title);
       	tv_title.setText("我的收藏");
        
       	// 页头：返回按钮
       	bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
       	bt_goback.setOnClickListener(this);
       	
       	// 页头：右侧文字
       	tv_right = (TextView)head.findViewById(R.id.tv_right);
       	tv_right.setTextSize(16);
       	
       	// 页头：进度条
       	pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
        
		//声明一个自定义SP
		spUtil =  new SharedPreferenceUtil(this,"loginState");
		
		//得创建一个loading对话框
        dialog_loading = Common.createLoadingDialog(this, "");
		
		// The location is read once here; refreshData rereads it before each pull-down, while
		// loadMoreData reuses whatever value is current.
		latlng = spUtil.getLatlng();
		
        /////////////////////////////////////
        //绑定收藏商品
        /////////////////////////////////////
        bindFavorites();
	    
		// Assigned last, so getInstance returns null until the setup above has run.
		mActivity = this;
	}
	


	public static Favorites getInstance()
	{
		// Same as returning mActivity directly, which is null before any onCreate has run.
		if(null != mActivity)
		{
			return mActivity;
		}
		return null;
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.bt_goback://返回按钮
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
     * 加载收藏商品
     */
    public void bindFavorites()
    {
        // The first load shows both the blocking dialog and the header progress bar, and onFinish
        // hides both whatever the outcome.
        dialog_loading.show();
        pb_progress.setVisibility(View.VISIBLE);
        String keycode = Common.getDateTime();
        
        // URL传参
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", latlng);
        // Always starts from row zero; goodsList is appended to rather than cleared, so this
        // relies on being called on the empty list of a fresh screen.
        params.put("toprow", "0");
        params.put("keycode",keycode);

        AsyncHttpUtil.post(getFavoritesUrl, params, new JsonHttpResponseHandler()
        {            
          
			@Override
            public void onSuccess(JSONArray response)
            {
                try
                {
                	jsonGoods = response;
                	// An empty array shows the no-favourites message in place of the grid;
                	// otherwise the grid is shown and the message hidden.
                	if(jsonGoods.length() == 0)
                	{
                		tv_msgshow.setVisibility(View.VISIBLE);
    	            	mPullToRefreshListView.setVisibility(View.GONE);
                	}else
                	{
                		tv_msgshow.setVisibility(View.GONE);
    	            	mPullToRefreshListView.setVisibility(View.VISIBLE);
                	}
                	
                	if(response.length() > 0)
                    {
                        for (int i = 0; i < response.length(); i++)
                        {
                            HashMap<String, String> map = new HashMap<String, String>();
                            
                            // Tracks the largest "row" across the page; for example, rows "3", "7"
                            // and "5" leave topRow at 7. A non-numeric value throws and ends in
                            // the data-error dialog, with the rows read so far already in
                            // goodsList.
                            if(Integer.valueOf(response.getJSONObject(i).getString("row")) > topRow)
                            {
                            	topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
                            }
                            map.put("id", response.getJSONObject(i).getString("id"));
                            map.put("title", response.getJSONObject(i).getString("title"));
                            map.put("distance", response.getJSONObject(i).getString("distance"));
                            map.put("price", response.getJSONObject(i).getString("price"));
                            map.put("sales", response.getJSONObject(i).getString("sales"));
                            map.put("shopname", response.getJSONObject(i).getString("shopname"));
                            map.put("cover", response.getJSONObject(i).getString("cover"));
                            
                            goodsList.add(map);
                        }
                    }
                	
                	
                    //加载商品适配器
                    adapter_goods = new AdapterGoods(Favorites.this,goodsList);
                    // The adapter is built once here over goodsList; refreshData and loadMoreData
                    // later only change goodsList and call notifyDataSetChanged, so both depend on
                    // this success having happened.
                    mListView.setAdapter(adapter_goods);
                    
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	                    {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3)
							{
								// The goods id is read back from the hidden tv_hidden text in the
								// clicked cell, not looked up in goodsList by position.
								TextView hidden_id = (TextView) arg1.findViewById(R.id.tv_hidden);
								String goodsid = hidden_id.getText().toString();
								
								// Goods details open only when the network is reachable, and the
								// id is passed under "goodsid".
								if(Common.isNetworkAvailable(Favorites.this))
								{
									Bundle data = new Bundle();//创建一个Bundle(包)
									data.putString("goodsid", goodsid);
									Intent i = new Intent(Favorites.this,GoodsDetails.class);	//打开商品详情
									i.putExtras(data);
									startActivity(i);
								}else
								{
									Common.createToastDialog(Favorites.this, "无法访问网络或者网络异常", 2000,false).show();
								}
								
							}
                    	
                    });
                    
                   
                    //设置拉动刷新上拉和下拉
	        		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        		
	        		// Pull mode BOTH and this listener are set only after a successful first load,
	        		// so a failed first load leaves the grid without pull actions, and refreshData
	        		// and loadMoreData never run while adapter_goods is null.
	        		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
	        		{
	        			@Override
	        			public void onRefresh(PullToRefreshBase<GridView> refreshView)
	        			{
	        				mRefreshView = refreshView;

	        				// If the screen is finishing, the pull indicator is closed and no
	        				// request is sent; pull-up goes straight to loadMoreData with no
	        				// network check, and its onFailure reports any error.
	        				if (!Favorites.this.isFinishing())
	        				{
	        					if (refreshView.isHeaderShown())//下拉时
	        					{
	        						// Without a network the spinner must be closed here, because
	        						// refreshData, whose onFinish would close it, is not called.
	        						if(Common.isNetworkAvailable(Favorites.this))
	            					{
	            						refreshData();
	            					}else
	            					{
	            						Common.createToastDialog(Favorites.this, "无法访问网络或者网络异常", 2000,false).show();
	            						if (mPullToRefreshListView.isRefreshing())
                                        {
                                            mPullToRefreshListView.onRefreshComplete();
                                        }
	            					}
	        					} else if (refreshView.isFooterShown())
	        					{
	        						//上拉时
	        						loadMoreData();

	        					}
	        				} else
	        				{
	        					refreshView.onRefreshComplete();
	        				}
	        			}
	        		});
                } catch (Exception e)
                {
                	// A JSON or parsing error here also skips creating the adapter and listeners,
                	// leaving the grid without pull actions.
                	Common.createToastDialog(Favorites.this, "数据错误，请稍后再试", 0,false).show();
                }
               
            }

            @Override
            public void onFailure(Throwable arg0)
            {
            	// A failed first load creates no adapter or listeners, and nothing in this class
            	// retries it.
            	Common.createToastDialog(Favorites.this, "网络异常，请稍后再试", 0,false).show();
            }
           
			@Override
            public void onFinish()
            {
            	// Runs after success or failure, so the progress bar and dialog are always hidden.
            	pb_progress.setVisibility(View.GONE);
                dialog_loading.dismiss();
            }
        });
    }
    


   /*
    * 刷新数据
    */
	public void refreshData()
	{
		pb_progress.setVisibility(View.VISIBLE);
		// The location is reread so that each pull-down sends the latest stored value.
		latlng = spUtil.getLatlng();
		
        String keycode = Common.getDateTime();
        
        // URL传参
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", latlng);
        params.put("toprow", "0");
        params.put("keycode",keycode);
        
        AsyncHttpUtil.post(getFavoritesUrl, params, new JsonHttpResponseHandler()
        {            
            @Override
            public void onSuccess(JSONArray response)
            {
                try
                {
                    // topRow and goodsList are reset only once a response arrives, so a failed
                    // refresh keeps the old items; if parsing fails midway, the list holds only
                    // the rows read before the error.
                    topRow = 0;
                    //清掉老数据
                    goodsList.clear();
                    if(response.length() == 0)
                    {
                    	tv_msgshow.setVisibility(View.VISIBLE);
                    	mPullToRefreshListView.setVisibility(View.GONE);
                    }else
                    {
                    	tv_msgshow.setVisibility(View.GONE);
                    	mPullToRefreshListView.setVisibility(View.VISIBLE);
                    }
                    if(response.length() > 0)
                    {
                        for (int i = 0; i < response.length(); i++)
                        {
                            HashMap<String, String> map = new HashMap<String, String>();
                            
                            if(Integer.valueOf(response.getJSONObject(i).getString("row")) > topRow)
                            {
                            	topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
                            }
                            map.put("id", response.getJSONObject(i).getString("id"));
                            map.put("title", response.getJSONObject(i).getString("title"));
                            map.put("distance", response.getJSONObject(i).getString("distance"));
                            map.put("price", response.getJSONObject(i).getString("price"));
                            map.put("sales", response.getJSONObject(i).getString("sales"));
                            map.put("shopname", response.getJSONObject(i).getString("shopname"));
                            map.put("cover", response.getJSONObject(i).getString("cover"));
                            
                            goodsList.add(map);
                        }
                    }
                    
                    // The existing adapter is told the list changed, and scrolling to position 0
                    // shows the reloaded first page.
                    adapter_goods.notifyDataSetChanged();
	                Common.createToastDialog(Favorites.this, "刷新成功", 0,false).show();
                    mListView.smoothScrollToPosition(0);
                    
                } catch (Exception e)
                {
                	Common.createToastDialog(Favorites.this, "数据错误，请稍后再试", 0,false).show();
                }
            }

			@Override
            public void onFailure(Throwable e)
            {
            	Common.createToastDialog(Favorites.this, "网络异常，请稍后再试", 0,false).show();
            }
           
            @Override
            public void onFinish()
            {
            	
            	// Mode BOTH is set again and the pull indicator is closed if it is still showing,
            	// so the grid accepts the next pull in either direction.
            	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            	if (mPullToRefreshListView.isRefreshing())
                {
    				mPullToRefreshListView.onRefreshComplete();
                }
            	pb_progress.setVisibility(View.GONE);
            }
        });
    }
	
	/*
     * 上拉加载更多
     */
    public void loadMoreData()
    {
    	
    	// The item count before the request; for example, with 10 items whose rows run up to 10,
    	// toprow "10" is sent, and after new rows are appended the grid scrolls to position 11.
    	final int topCount = adapter_goods.getCount();
    	
    	String keycode = Common.getDateTime();
        
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", latlng);
        // topRow marks where the next page starts; this request shows no loading dialog or
        // progress bar, only the pull indicator.
        params.put("toprow", String.valueOf(topRow));
        params.put("keycode",keycode);

        AsyncHttpUtil.post(getFavoritesUrl, params, new JsonHttpResponseHandler()
        {            
            @Override
            public void onSuccess(JSONArray response)
            {
                try
                {
                	// An empty page shows only the end-of-list message, and topRow stays the same.
                	if(response.length() > 0)
                    {
                        for (int i = 0; i < response.length(); i++)
                        {
                            HashMap<String, String> map = new HashMap<String, String>();
                          
                            if(Integer.valueOf(response.getJSONObject(i).getString("row")) > topRow)
                            {
                            	topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
                            }
                            map.put("id", response.getJSONObject(i).getString("id"));
                            map.put("title", response.getJSONObject(i).getString("title"));
                            map.put("distance", response.getJSONObject(i).getString("distance"));
                            map.put("price", response.getJSONObject(i).getString("price"));
                            map.put("sales", response.getJSONObject(i).getString("sales"));
                            map.put("shopname", response.getJSONObject(i).getString("shopname"));
                            map.put("cover", response.getJSONObject(i).getString("cover"));
                            
                            goodsList.add(map);
                        }
                        adapter_goods.notifyDataSetChanged();
                        mListView.smoothScrollToPosition(topCount + 1);
                    } else
                    {
                    	Common.createToastDialog(Favorites.this, "已经到底了", 0,false).show();
                    }
                } catch (Exception e)
                {
                	Common.createToastDialog(Favorites.this, "数据错误，请稍后再试", 0,false).show();
                }
            }

			@Override
            public void onFailure(Throwable e)
            {
            	Common.createToastDialog(Favorites.this, "网络异常，请稍后再试", 0,false).show();
            }
           
            @Override
            public void onFinish()
            {
            	// The pull indicator is closed after success or failure so the footer can be
            	// pulled again.
            	if (mPullToRefreshListView.isRefreshing())
                {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }
}
