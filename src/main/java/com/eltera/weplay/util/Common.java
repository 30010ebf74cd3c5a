/*
 * Static helpers shared by the screens: a centred custom toast and a loading dialog built from
 * layouts, and date text. It also covers escaping of text sent to and read from the server, screen
 * and density values, and the distance between coordinates. The rest are network and package
 * queries, input format checks and full-width to half-width conversion. None of them keep state;
 * each call builds what it returns.
 */
package com.eltera.weplay.util;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.weplay.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 公共方法：提示框、加载框、日期、JSON内容转义、屏幕尺寸、距离、网络、版本、格式校验等
 */
public class Common {

	/**
	 * 自定义提示（布局 dialog_toast）
	 * @param context
	 * @param msg 提示文字
	 * @param duration 毫秒数或 Toast.LENGTH_SHORT/LENGTH_LONG，3000毫秒以上按长提示显示
	 * @param showIcon 是否显示图标
	 */
	public static Toast createToastDialog(Context context, String msg, int duration, boolean showIcon) {
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null);
		ImageView iv = (ImageView) v.findViewById(R.id.dialog_toast_iv);
		TextView tv = (TextView) v.findViewById(R.id.dialog_toast_tv);
		tv.setText(msg);
		iv.setVisibility(showIcon ? View.VISIBLE : View.GONE);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		// Toast only takes its two length constants, so any other value is read as milliseconds:
		// 5000 becomes long and 2000 becomes short.
		if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
			toast.setDuration(duration);
		} else {
			toast.setDuration(duration >= 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}
		toast.setView(v);
		return toast;
	}

	/**
	 * 自定义加载框（布局 dialog_loading）
	 * @param context
	 * @param msg 提示文字，为空时只显示动画
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		ImageView iv = (ImageView) v.findViewById(R.id.dialog_loading_iv);
		TextView tv = (TextView) v.findViewById(R.id.dialog_loading_tv);
		if (msg == null || msg.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(msg);
		}
		// 帧动画
		iv.setBackgroundResource(R.anim.loading_animation_frame);
		// The background set just above is the frame animation, so the cast holds. Starting it
		// through iv.post defers the start to a later pass of the view's message queue.
		final AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
		iv.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Back cancels the dialog, but a touch outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v);
		return dialog;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss，接口请求的keycode也用它
	 */
	public static String getDateTime() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
		// the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}

	/**
	 * 发布时间显示：刚刚、n分钟前、n小时前、n天前，一周以上显示日期；无法解析时原样返回
	 */
	public static String DateFomat(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// A value written with slashes parses the same as one with dashes. A value without the
			// time part fails to parse and is returned as given.
			Date d = format.parse(date.trim().replace("/", "-"));
			// Elapsed seconds: 7300 gives 7300 / 3600 = 2 hours ago, and 200000 gives 200000 /
			// 86400 = 2 days ago. A time in the future gives a negative count and so falls into
			// just now.
			long second = (System.currentTimeMillis() - d.getTime()) / 1000;
			if (second < 60) {
				return "刚刚";
			} else if (second < 3600) {
				return second / 60 + "分钟前";
			} else if (second < 86400) {
				return second / 3600 + "小时前";
			} else if (second < 86400 * 7) {
				return second / 86400 + "天前";
			}
			// Seven days or more shows only the date part, without the time.
			return new SimpleDateFormat("yyyy-MM-dd").format(d);
		} catch (Exception e) {
			// Any failure returns the input untrimmed; a null date also ends up here and returns
			// null.
			return date;
		}
	}

	/**
	 * 提交给接口的内容转义：反斜杠、引号、换行、回车、制表符
	 */
	public static String EncodeJsonContent(String content) {
		StringBuilder sb = new StringBuilder();
		// Each listed character becomes a backslash pair, so a line break becomes backslash n. All
		// other characters, including other control characters, pass through unchanged.
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			switch (c) {
			case '\\':
				// The backslash itself is escaped too, or DecodeJsonContent could not tell an
				// original backslash from the start of an escape.
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 接口返回内容还原，EncodeJsonContent的逆过程
	 */
	public static String DecodeJsonContent(String content) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			// Only a backslash followed by another character is examined; a backslash at the very
			// end is kept as is.
			if (c == '\\' && i + 1 < content.length()) {
				char n = content.charAt(i + 1);
				if (n == '\\' || n == '"' || n == '\'') {
					sb.append(n);
					// Skips the escaped character so it is not read again as the start of a new
					// escape. For example, backslash, backslash, n gives one backslash followed by
					// the letter n.
					i++;
					continue;
				} else if (n == 'n') {
					sb.append('\n');
					i++;
					continue;
				} else if (n == 'r') {
					sb.append('\r');
					i++;
					continue;
				} else if (n == 't') {
					sb.append('\t');
					i++;
					continue;
				}
			}
			// A backslash before any other character is kept together with that character, so
			// unknown escapes such as backslash u come through unchanged.
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 屏幕宽度(像素)
	 */
	public static int getWindowWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度(像素)
	 */
	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * dip转px
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5 +
		// 0.5 = 5.0, giving 5 px where plain truncation would give 4.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 两点间距离(公里，保留三位小数)
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle between the two points.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		// Multiplying by an earth radius of 6378.137 km turns the angle into kilometres.
		s = s * 6378.137;
		// Rounds to three decimals, that is to whole metres: 1.23456 km gives Math.round(1234.56)
		// = 1235, and 1235 / 1000.0 = 1.235.
		return Math.round(s * 1000) / 1000.0;
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing connectivity service and no active network count as unavailable.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 版本名称
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 版本号
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * 读取输入流为字符串(UTF-8)
	 */
	public static String getStringFromInputStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			// Lines are read with readLine, so each line ending, whether CRLF or LF, becomes one
			// newline. A non-empty result always ends with a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			// On a read error, the text gathered up to that point is returned.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 是否全为数字
	 */
	public static boolean isNumeric(String str) {
		// An empty string gives false because the pattern needs at least one digit. Only ASCII
		// digits count.
		return str.matches("[0-9]+");
	}

	/**
	 * 手机号码：1[3-9]开头的11位数字
	 */
	public static boolean isMobileNum(String mobiles) {
		// Eleven digits are required, the first being 1 and the second 3 to 9. A number starting
		// 12, or one with 10 or 12 digits, fails.
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 邮箱格式
	 */
	public static boolean isEmail(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 程序是否在后台运行(本进程不在前台)
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					// The first process with this package name decides. Any importance other than
					// foreground, such as visible, counts as background.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// No process list, or no process named after the package, also counts as background.
		return true;
	}

	/**
	 * 全角字符转半角(全角空格转为半角空格)
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space U+3000 lies outside the full-width block, so it is mapped
			// separately.
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				// Full-width forms U+FF01 to U+FF5E sit 65248 (0xFEE0) above ASCII 0x21 to 0x7E.
				// Subtracting maps, for example, full-width A (U+FF21) to A (U+0041).
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
}
