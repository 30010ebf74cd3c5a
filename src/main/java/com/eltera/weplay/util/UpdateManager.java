/*
 * Checks a server for a newer app build, asks the user through a popup, downloads the package to
 * external storage and hands it to the system installer. checkUpdate calls isUpdate, which fetches
 * the update JSON on a worker thread while the caller polls isLoop. It then compares the server
 * version with the installed versionCode and posts UPDATE_INIT or UPDATE_ISLATEST to mHandler. The
 * popup buttons record a decline time, start DownloadApkThread, or set cancelUpdate; that thread
 * reports progress, success or failure through mHandler, which updates the bar, closes the popup
 * and calls installApk. mHashMap carries version, name and url from the check to the download and
 * install steps.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be constructed on a thread with a Looper, because the no-argument Handler created in the
 * constructor binds to that thread; the Context must also be an Activity, since showPopupUpdate
 * casts it.
 */
public class UpdateManager {

	private String mSavePath;
	/**
	 * Written by the download thread and read by mHandler on DOWNLOAD_ING; it holds the percentage
	 * of bytes read so far.
	 */
	private int progress;
	/**
	 * Set by the cancel button and tested at the end of each pass of the download loop, so a
	 * cancel takes effect after the chunk in progress has been written.
	 */
	private boolean cancelUpdate = false;

	int version = 0;
	String app_name = null;
	String app_url = null;
	String title = null;
	String app_update = null;
	private Context mContext;
	/**
	 * volatile so the polling loop in isUpdate sees the worker thread's final write of false.
	 */
	private volatile boolean isLoop;
	SharedPreferenceUtil spUtil;
	private ProgressBar mUpdateProgressBar;// 下载进度条
	private Dialog dialog_loading;
	JSONArray jsonArray;
	// 保存服务器返回的版本号、更新文件名和地址
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	/**
	 * These five codes are the message what values that mHandler switches on; they only need to
	 * differ from one another.
	 */
	private static final int DOWNLOAD_ING = 1;// 正在下载
	private static final int DOWNLOAD_SUCCESS = 2;// 下载完成
	private static final int DOWNLOAD_FAIL = 3;// 下载失败
	private static final int UPDATE_INIT = 4;// 有更新
	private static final int UPDATE_ISLATEST = 5;// 已是最新版本
	// 版本更新弹窗
	RelativeLayout rl_body;
	private PopupWindow popup_appupdate;
	View v_popup;
	TextView tv_update_details;
	TextView tv_update_title;
	LinearLayout ll_download;		//显示进行中(进度条)
	LinearLayout ll_ask;					//询问用户是否更新
	/**
	 * rl is the view the popup is centered over; _dialog_loading is dismissed once a check ends,
	 * whether it succeeds or fails.
	 */
	public UpdateManager(Context context, RelativeLayout rl, Dialog _dialog_loading) {
		this.mContext = context;
		rl_body = rl;
		// Opens the "loginState" preferences file, which this class uses only to store when the
		// update prompt was last declined.
		spUtil = new SharedPreferenceUtil(mContext, "loginState");
		this.dialog_loading = _dialog_loading;
		
		// The popup view is inflated once and reused; ll_ask and ll_download inside it switch
		// between the question and the progress bar.
		v_popup = LayoutInflater.from(mContext).inflate(R.layout.dialog_appupdate, null);
		tv_update_title = (TextView) v_popup.findViewById(R.id.tv_update_title);
		tv_update_details = (TextView) v_popup.findViewById(R.id.tv_update_details);
		TextView bt_noupdate = (TextView) v_popup.findViewById(R.id.bt_noupdate);
		bt_noupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Using the same layout as the getter's fallback keeps stored and default decline
				// times in one format.
				SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String   nowdate   =   sDateFormat.format(new   Date());
				spUtil.setLastShowUpdateTime(nowdate);
				popup_appupdate.dismiss();
			}
		});
		TextView bt_update = (TextView) v_popup.findViewById(R.id.bt_update);
		bt_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the progress layout before the download thread starts, so the first
				// DOWNLOAD_ING message has a visible bar to update.
				ll_ask.setVisibility(View.GONE);
				ll_download.setVisibility(View.VISIBLE);
				downloadApk();// 下载更新
			}
		});
		TextView bt_upload_cancel = (TextView) v_popup.findViewById(R.id.bt_upload_cancel);
		mUpdateProgressBar = (ProgressBar)v_popup. findViewById(R.id.pb_download);
		ll_ask = (LinearLayout)v_popup. findViewById(R.id.ll_ask);
		ll_download = (LinearLayout)v_popup. findViewById(R.id.ll_download);
		bt_upload_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the download loop only at its next check; the partly written file is not
				// deleted here.
				cancelUpdate = true;
				popup_appupdate.dismiss();
			}
		});
		
		// Runs on the constructing thread; the download thread posts these codes here rather than
		// changing views itself.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOAD_ING:// 正在下载
					mUpdateProgressBar.setProgress(progress);
					break;
				case DOWNLOAD_FAIL:// 下载失败
					popup_appupdate.dismiss();
					Common.createToastDialog(mContext, "文件下载失败",1,false).show();
					break;
				case DOWNLOAD_SUCCESS:// 下载完成
					// post queues the dismissal behind this message, so installApk launches the
					// installer before the popup actually closes.
					mHandler.post(runnableUi);
					installApk();
					break;
				case UPDATE_INIT:// 有更新
					// Both check outcomes close the loading dialog first; UPDATE_INIT then resets
					// the popup to its question layout, which an earlier download may have left on
					// the progress bar.
					dialog_loading.dismiss();
					ll_ask.setVisibility(View.VISIBLE);
					ll_download.setVisibility(View.GONE);
					showPopupUpdate(v_popup);
					break;
				case UPDATE_ISLATEST:// 已是最新版本
					dialog_loading.dismiss();
					Common.createToastDialog(mContext, "已经是最新版本",0,false).show();
					break;
				}
			}
		};
	}

	/**
	 * Closes the update popup; it is posted from the DOWNLOAD_SUCCESS case.
	 */
	Runnable runnableUi = new Runnable() {
		public void run() {
			// 下载完成，关闭弹窗
			popup_appupdate.dismiss();
		}
	};

	// 显示更新弹窗
	public void showPopupUpdate(View v) {
		// Dismissing any earlier popup first means repeated checks never stack windows.
		if (popup_appupdate != null) {
			popup_appupdate.dismiss();
		}
		// The cast needs mContext to be an Activity; any other Context fails here with
		// ClassCastException.
		popup_appupdate = new PopupWindow(v, Common.getWindowWidth((Activity) mContext), ViewGroup.LayoutParams.MATCH_PARENT);
		popup_appupdate.setFocusable(true);
		popup_appupdate.setOutsideTouchable(true);
		// The empty background lets setOutsideTouchable close the popup on outside taps, which
		// some Android versions ignore when no background is set.
		popup_appupdate.setBackgroundDrawable(new BitmapDrawable());
		popup_appupdate.showAtLocation(rl_body, Gravity.CENTER, 0, 0); 
	}
	
	// 检查更新
	public void checkUpdate(boolean isAuto) {
		// Blocks its caller while isUpdate polls; the outcome reaches the UI only as a message to
		// mHandler.
		try {
			if (isUpdate()) {
				mHandler.sendEmptyMessage(UPDATE_INIT);
			} else {
				mHandler.sendEmptyMessage(UPDATE_ISLATEST);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					dialog_loading.dismiss();
					Common.createToastDialog(mContext, "检查更新失败",1,false).show();
				}
			});
		}
	}

	/**
	 * @Description:判断版本是否需要更新
	 * @Param:@return
	 * @param:@throws
	 *               Exception
	 * @Return:boolean
	 * @throws
	 */
	private boolean isUpdate() throws Exception {
		int versionCode = getVersionCode(mContext);
		// 从服务器获取app版本信息，mhashmap包含更新文件名：name 和url
		isLoop = true;
		// The fetch runs on its own thread, and isLoop is cleared in finally, so the polling loop
		// ends whether the request succeeds, fails to parse, or throws.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream inStream = HttpUtil
							.getInputStream("getAppUpdate.aspx",
									null, 1);
					String strStream = convertStreamToString(inStream);
					try {
						try {
							// Only element 0 of the array is read; a missing key throws and skips
							// every assignment after it, including the map entries.
							jsonArray = new JSONArray(strStream);
							// "更新说明"和弹窗标题
							title = ((JSONObject) getItem(0)).getString("title");
							version = ((JSONObject) getItem(0)).getInt("version");
							app_name = ((JSONObject) getItem(0)).getString("name");
							app_url = ((JSONObject) getItem(0)).getString("url");
							app_update =  ((JSONObject) getItem(0)).getString("update");
							tv_update_details.setText(Common.ToDBC(app_update));
							tv_update_title.setText(title);
							mHashMap.put("version", version + "");
							mHashMap.put("name", app_name);
							mHashMap.put("url", app_url);
						 
						} catch (Exception e) {
							e.printStackTrace();
						}
					} finally {
					}

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					isLoop = false;
				}
			}
		}.start();
		// Polls in one-second steps; for example, a request that takes 2.3 s makes this method
		// return after about 3 s.
		while (isLoop) {
			Thread.sleep(1000);
		}
		if (mHashMap != null) {
			// Example: an installed versionCode of 5 and a server "version" of "7" give 7 > 5, so
			// it returns true; an equal or lower value returns false.
			int serviceCode = Integer.valueOf(mHashMap.get("version"));
			// 版本判断
			if (serviceCode > versionCode) {
				return true;
			}
		}
		return false;
	}

	public Object getItem(int position) {
		// optJSONObject returns null instead of throwing when the position is missing or not an
		// object, so an empty array makes the getString calls in isUpdate throw.
		return jsonArray.optJSONObject(position);
	}

	public String convertStreamToString(InputStream is) {
		/*
		 * 可以使用ByteArrayOutputStream按字节读取，也可以使用InputStreamReader按字符串读取。
		 * 由于InputStream事字节流不是字符流，需要进行字符编码转换。
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the caller's stream, so the stream cannot be read again after this call.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * @Description:获取应用版本号
	 * @Param:@return
	 * @Return:int
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	private Handler mHandler ;

	// 判断文件是否位于指定目录之内
	private static boolean isInsideDir(File dir, File f) throws IOException {
		// The trailing separator stops a sibling such as ".../update2/x" from passing as inside
		// ".../update". Canonical paths resolve "..", so a name like "../x.apk" lands outside and
		// returns false.
		String base = dir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// Without mounted external storage the thread ends without sending any message to
				// mHandler.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获取存储卡的路径
					String sdPadth = "" + Environment.getExternalStorageDirectory();
					mSavePath = sdPadth+"/eltera/update";
					URL url = new URL(mHashMap.get("url")+mHashMap.get("name"));
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小，即将要下载的文件的总大小
					int fileSize = conn.getContentLength();
					InputStream inStream = conn.getInputStream();// 获取输入流
					// 文件保存位置
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(mSavePath, mHashMap.get("name"));
					// Rejects a name that resolves outside the update folder before anything is
					// written; the IOException becomes DOWNLOAD_FAIL.
					if (!isInsideDir(file, apkFile)) {
						throw new IOException("invalid file name");
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte[] b = new byte[1024];
					// 写入到文件中
					do {
						int numRead = inStream.read(b);
						count += numRead;
						// 计算进度条的位置
						progress = (int) (((float) count / fileSize) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD_ING);
						// read returns -1 at the end of the stream, so success is posted only
						// after every chunk has been written on earlier passes.
						if (numRead <= 0) {
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
							// 下载完成
							break;
						}
						fos.write(b, 0, numRead);
					} while (!cancelUpdate);// 点击取消就停止下载

				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
			}
		}
	}

	// 下载完成后自动安装
	private void installApk() {
		// Rebuilds the path from mSavePath and name, then rechecks that it is inside the folder
		// and exists; it returns quietly if either check fails.
		File apk = new File(mSavePath, mHashMap.get("name"));
		try {
			if (!isInsideDir(new File(mSavePath), apk)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!apk.exists()) {
			return;
		}
		/*
		 * 通过隐式意图调用系统安装程序安装APK
		 */
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type on a file URI is what lets the system installer handle
		// this ACTION_VIEW intent.
		intent.setDataAndType(Uri.parse("file://" + apk.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
