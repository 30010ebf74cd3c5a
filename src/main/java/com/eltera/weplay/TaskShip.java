/*
 * A screen that lists the signed-in user's delivery tasks, fetched as a JSON array from a remote
 * endpoint and shown in a single-column pull-to-refresh grid. onCreate builds the header and reads
 * the saved user id and location, then calls bindTask for the first page; only after that page
 * arrives is the refresh listener installed, which routes pull-down to refreshData and pull-up to
 * loadMoreData. All three requests share the same parameters and the same row parsing, and they
 * share taskList and topRow as paging state: bindTask and loadMoreData append, while refreshData
 * clears and refills.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterOrderTask;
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

/**
 * Activity that owns the task list, its adapter and the paging counter topRow, and handles the
 * header's back button through onClick.
 */
public class TaskShip extends Activity implements View.OnClickListener
{
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_ship);
		BaiduLocation.getInstance().addActivity(this);
		this.inflater = LayoutInflater.from(this);
		
		//初始化组件
		this.rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		this.tv_nothing_show=(TextView) findViewById(R.id.tv_nothing_show);
		
		//刷新容器
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
		mListView=this.mPullToRefreshListView.getRefreshableView();
		mListView.setNumColumns(1);
		mListView.setGravity(Gravity.CENTER);
		mListView.setVerticalSpacing(1);
		mListView.setPadding(0, 1, 0, 1);
	
		// The header is inflated with no parent and then placed into the head container, so the
		// title, back button, right label and progress bar are looked up on this inflated view
		// rather than on the activity.
		this.head = this.inflater.inflate(R.layout.head_common, null);
		this.layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clearing the container first leaves the inflated common header as its only child.
		this.layoutHead.removeAllViews();
		this.layoutHead.addView(this.head);
		this.tv_title = (TextView) this.head.findViewById(R.id.tv_title);
		this.tv_title.setText("我的快送任务");
		this.bt_goback = (LinearLayout) this.head.findViewById(R.id.bt_goback);
		this.bt_goback.setOnClickListener(this);
		this.tv_right = (TextView) this.head.findViewById(R.id.tv_right);
		this.tv_right.setTextSize(16);
		this.pb_progress=(ProgressBar) this.head.findViewById(R.id.pb_progress);
		// The "loginState" preferences supply both the user id sent with every request and the
		// saved location.
		this.spUtil=new SharedPreferenceUtil(this, "loginState");		
		
		this.db=SQLiteDatabase.openOrCreateDatabase(this.getFilesDir()+"/judb", null);
		// The location is read once here; bindTask and loadMoreData send this cached value, and
		// only refreshData reads it again before posting.
		this.latlng = spUtil.getLatlng();
		// Must run last, because bindTask uses spUtil, latlng and the header views assigned above.
		this.bindTask();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// The back button is the only view registered with this listener, so every other id falls
		// through and does nothing.
		switch (v.getId())
		{
		//返回
		case R.id.bt_goback:
			this.finish();
			break;
		}
	}

	/**
	 * 绑定任务
	 */
	public void bindTask()
	{
		//显示加载框
		this.pb_progress.setVisibility(View.VISIBLE);
		this.tv_right.setVisibility(View.GONE);
		//加载数据
		String SrcStr =  Common.getDateTime();
		RequestParams params = new RequestParams();
		// The user id is DES-encrypted with the current date-time string, and that same string is
		// also sent in plain form as keycode, so each request carries the ciphertext together with
		// the string it was made with; theuserid sends the id unencrypted.
		params.put("userid", EncryptDecrypt.EncryptDES(this.spUtil.getUserId(), SrcStr));
		params.put("latlng", this.latlng);
		params.put("theuserid", this.spUtil.getUserId());
		// On the first load topRow is still 0.
		params.put("toprow", this.topRow+"");
		params.put("keycode", SrcStr);
		AsyncHttpUtil.post(this.getTaskListUrl, params,
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(JSONArray response)
					{
						try
						{
							// An empty first page hides the list and shows the "nothing" text
							// instead.
							if (response.length() == 0)
							{
								tv_nothing_show.setVisibility(View.VISIBLE);
								mPullToRefreshListView.setVisibility(View.GONE);
							}
							else
							{
								tv_nothing_show.setVisibility(View.GONE);
								mPullToRefreshListView.setVisibility(View.VISIBLE);
							}
							if (response.length() > 0)
							{
								for (int i = 0; i < response.length(); i++)
								{
									HashMap<String, String> hm = new HashMap<String, String>();
									// topRow tracks the largest "row" value seen. For example,
									// rows "3", "7" and "5" leave it at 7. A non-numeric row
									// throws NumberFormatException, and a missing key makes
									// getString throw, so either case ends in the catch below.
									if(Integer.valueOf(response.getJSONObject(i).getString("row")).intValue()>topRow)
									{
										topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
									}
									hm.put("orderid", response.getJSONObject(i).getString("orderid"));
									hm.put("goodsid", response.getJSONObject(i).getString("goodsid"));
									hm.put("cover", response.getJSONObject(i).getString("cover"));
									hm.put("totalprice",response.getJSONObject(i).getString("totalprice"));
									hm.put("taskprice",response.getJSONObject(i).getString("taskprice"));
									hm.put("shoplatlng",response.getJSONObject(i).getString("shoplatlng"));
									hm.put("userlatlng",response.getJSONObject(i).getString("userlatlng"));
									hm.put("shopname", response.getJSONObject(i).getString("shopname"));
									hm.put("shoptel", response.getJSONObject(i).getString("shoptel"));
									hm.put("shopaddress",response.getJSONObject(i).getString("shopaddress"));
									hm.put("distance",response.getJSONObject(i).getString("distance"));
									hm.put("name", response.getJSONObject(i).getString("name"));
									hm.put("phone", response.getJSONObject(i).getString("phone"));
									hm.put("tel", response.getJSONObject(i).getString("tel"));
									hm.put("address",response.getJSONObject(i).getString("address"));
									taskList.add(hm);
								}
							}
							// The adapter is built from the shared taskList. refreshData and
							// loadMoreData later change that list in place and only call
							// notifyDataSetChanged, so they depend on this adapter already
							// existing.
							adapter_task= new AdapterOrderTask(TaskShip.this, taskList,"mytask");
							mListView.setAdapter(adapter_task);
							// BOTH enables pull-down and pull-up. Because the listener is set only
							// here, neither refresh path can start before a first successful load.
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
							// 刷新事件
							mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
							{
								// 下拉刷新时调用的函数
								@Override
								public void onRefresh(PullToRefreshBase<GridView> refreshView)
								{
									mRefreshView = refreshView;
									// If the activity is already finishing, no request is sent and
									// the spinner is simply closed.
									if (!isFinishing())
									{
										if (refreshView.isHeaderShown())
										{
											// 下拉事件
											refreshData();
										} else if (refreshView.isFooterShown())
										{
											// 上拉事件
											loadMoreData();
										}
									} else
									{
										// 关闭刷新事件
										refreshView.onRefreshComplete();
									}
								}
							});
						} catch (Exception e)
						{
							// A parse failure on the first load closes the screen instead of
							// leaving a half-built list.
							Common.createToastDialog(TaskShip.this, "数据错误，请稍后再试", 3000, false).show();
							TaskShip.this.finish();
						}					
					}

					@Override
					public void onFailure(Throwable error)
					{
						// A network failure on the first load also closes the screen.
						Common.createToastDialog(TaskShip.this, "网络异常，请稍后再试", 3000,false).show();
						TaskShip.this.finish();
					}

					@Override
					public void onFinish()
					{
						// Runs after either outcome and swaps the progress bar back for the
						// right-hand label.
						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);
					}
				});

	}

	/**
	 * 下拉刷新列表
	 */
	public void refreshData()
	{
		//加载数据
		this.latlng = this.spUtil.getLatlng();
		// Exceptions thrown while building or posting the request are caught here without any
		// message, and the pull spinner is then left to the handler's onFinish.
		try 
		{
			String SrcStr =  Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(this.spUtil.getUserId(), SrcStr));
			params.put("latlng", this.latlng);
			// Refresh always asks from row 0, ignoring the current topRow.
			params.put("toprow", "0");
			params.put("theuserid", this.spUtil.getUserId());
			params.put("keycode", SrcStr);
			AsyncHttpUtil.post(this.getTaskListUrl, params,
					new JsonHttpResponseHandler()
					{
						@Override
						public void onSuccess(JSONArray response)
						{
							try {
								// topRow and the list are reset only after a successful response,
								// so a failed refresh keeps the old rows and counter.
								topRow = 0;
								taskList.clear();
								if (response.length() == 0)
								{
									tv_nothing_show.setVisibility(View.VISIBLE);
									mPullToRefreshListView.setVisibility(View.GONE);
								}
								else
								{
									tv_nothing_show.setVisibility(View.GONE);
									mPullToRefreshListView.setVisibility(View.VISIBLE);
								}
								if (response.length() > 0) 
								{
									for (int i = 0; i < response.length(); i++)
									{
										HashMap<String, String> hm = new HashMap<String, String>();
										if(Integer.valueOf(response.getJSONObject(i).getString("row")).intValue()>topRow)
										{
											topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
										}
										hm.put("orderid", response.getJSONObject(i).getString("orderid"));
										hm.put("goodsid", response.getJSONObject(i).getString("goodsid"));
										hm.put("cover", response.getJSONObject(i).getString("cover"));
										hm.put("totalprice",response.getJSONObject(i).getString("totalprice"));
										hm.put("taskprice",response.getJSONObject(i).getString("taskprice"));
										hm.put("shoplatlng",response.getJSONObject(i).getString("shoplatlng"));
										hm.put("userlatlng",response.getJSONObject(i).getString("userlatlng"));
										hm.put("shopname", response.getJSONObject(i).getString("shopname"));
										hm.put("shoptel", response.getJSONObject(i).getString("shoptel"));
										hm.put("shopaddress",response.getJSONObject(i).getString("shopaddress"));
										hm.put("distance",response.getJSONObject(i).getString("distance"));
										hm.put("name", response.getJSONObject(i).getString("name"));
										hm.put("phone", response.getJSONObject(i).getString("phone"));
										hm.put("tel", response.getJSONObject(i).getString("tel"));
										hm.put("address",response.getJSONObject(i).getString("address"));
										taskList.add(hm);
									}
								}
								// The list was mutated rather than replaced, so notifying the
								// existing adapter is enough to redraw it.
								adapter_task.notifyDataSetChanged();
								Common.createToastDialog(TaskShip.this, "刷新成功", 0, false).show();
								// After a refresh the view jumps back to the first task.
								mListView.smoothScrollToPosition(0);
								
							} catch (Exception e) 
							{
								// On a parse error the list may be partly refilled, because
								// clear() already ran and some rows may have been added before the
								// exception.
								Common.createToastDialog(TaskShip.this, "数据错误，请稍后再试", 3000, false).show();
							}							
						}

						@Override
						public void onFailure(Throwable error) 
						{
							Common.createToastDialog(TaskShip.this, "网络异常，请稍后再试", 3000,false).show();
						}

						@Override
						public void onFinish()
						{
							// Restores both pull directions and closes the spinner whether the
							// request succeeded or failed.
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
							if (mPullToRefreshListView.isRefreshing())
							{
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} 
		catch (Exception e) 
		{
		}
		
	}

	/**
	 * 加载列表
	 */
	public void loadMoreData() 
	{
		//最后条数
		int topCount = this.adapter_task.getCount();
		//加载数据
		String SrcStr =  Common.getDateTime();
		// topCount was taken from the adapter before the request, so it is the old item count and
		// the point from which the new rows are appended.
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(this.spUtil.getUserId(), SrcStr));
		params.put("latlng", this.latlng);
		// Sends the highest row value seen so far, which keeps growing as pages are appended.
		params.put("toprow", this.topRow+"");
		params.put("theuserid", this.spUtil.getUserId());
		params.put("keycode", SrcStr);
		AsyncHttpUtil.post(this.getTaskListUrl, params,
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(JSONArray response)
					{
						try 
						{
							// An empty page adds nothing and only shows the end-of-list toast.
							if (response.length() > 0) 
							{
								for (int i = 0; i < response.length(); i++)
								{
									HashMap<String, String> hm = new HashMap<String, String>();
									if(Integer.valueOf(response.getJSONObject(i).getString("row")).intValue()>topRow)
									{
										topRow = Integer.valueOf(response.getJSONObject(i).getString("row"));
									}
									hm.put("orderid", response.getJSONObject(i).getString("orderid"));
									hm.put("goodsid", response.getJSONObject(i).getString("goodsid"));
									hm.put("cover", response.getJSONObject(i).getString("cover"));
									hm.put("totalprice",response.getJSONObject(i).getString("totalprice"));
									hm.put("taskprice",response.getJSONObject(i).getString("taskprice"));
									hm.put("shoplatlng",response.getJSONObject(i).getString("shoplatlng"));
									hm.put("userlatlng",response.getJSONObject(i).getString("userlatlng"));
									hm.put("shopname", response.getJSONObject(i).getString("shopname"));
									hm.put("shoptel", response.getJSONObject(i).getString("shoptel"));
									hm.put("shopaddress",response.getJSONObject(i).getString("shopaddress"));
									hm.put("distance",response.getJSONObject(i).getString("distance"));
									hm.put("name", response.getJSONObject(i).getString("name"));
									hm.put("phone", response.getJSONObject(i).getString("phone"));
									hm.put("tel", response.getJSONObject(i).getString("tel"));
									hm.put("address",response.getJSONObject(i).getString("address"));
									taskList.add(hm);
								}
								adapter_task.notifyDataSetChanged();
								// Scrolls just past the old end of the list. With 10 items before
								// and 5 added, topCount is 10 and the scroll target is position
								// 11, among the new rows.
								mListView.smoothScrollToPosition(topCount+1);
							}
							else
							{
								Common.createToastDialog(TaskShip.this, "已经到底了", 0, false).show();
							}	
						} catch (Exception e) 
						{
							Common.createToastDialog(TaskShip.this, "数据错误，请稍后再试", 3000, false).show();
						}						
					}

					@Override
					public void onFailure(Throwable error) 
					{
						Common.createToastDialog(TaskShip.this, "网络异常，请稍后再试", 3000,false).show();
					}

					@Override
					public void onFinish()
					{
						// Unlike refreshData, this handler does not reset the mode; it only stops
						// the spinner if one is showing.
						if (mPullToRefreshListView.isRefreshing()) 
						{
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}
	
	//定义全局变量
	LayoutInflater inflater;
	//获取设备DB
	SQLiteDatabase db;
	//容器
	RelativeLayout rl_body;
	// 刷新对象
	PullToRefreshGridView mPullToRefreshListView;
	// 刷新当面条目布局
	GridView mListView;
	// 刷新对象适配器
	AdapterOrderTask adapter_task;
	// 顶部条目
	int topRow = 0;
	// 头部页面
	View head;
	// 尾部页面
	View foot;
	// 头部布局
	LinearLayout layoutHead;
	// 底部布局
	LinearLayout layoutFoot;	
	// 返回按钮
	LinearLayout bt_goback;
	// 刷新对象
	PullToRefreshBase<GridView> mRefreshView;
	//标题
	TextView tv_title;
	//右上角标题
	TextView tv_right;
	//进度条
	ProgressBar pb_progress;
	//没有数据
	TextView tv_nothing_show;
	//当前位置
	String latlng;
	//读取配置数据
	SharedPreferenceUtil spUtil;
	/**
	 * Along with topRow above, the URL and taskList below make up the shared state: every request
	 * posts to getTaskListUrl, and taskList is the one list the adapter displays.
	 */
	String TAG="==TaskShip==";
	//定义请求路径
	String getTaskListUrl="http://api.tasks.example/android/2014-10-10/getTaskList.aspx";
	//任务列表
	ArrayList<HashMap<String, String>> taskList = new ArrayList<HashMap<String, String>>();
}
