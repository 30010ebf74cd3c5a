/*
 * Stand-in for UnionPay's UPPayAssistEx (billing): starts the given pay activity for a result with the
 * trade number and mode; that activity answers in the extra "pay_result".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx
{
	/** 支付控件的请求码，distinct from the callers' picture request codes */
	private static final int REQUEST_CODE_PAY = 10;

	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider, String tn, String mode)
	{
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE_PAY);
	}
}
