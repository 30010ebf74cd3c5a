/*
 * Stand-in for UnionPay's PayActivity (billing): takes no payment. It finishes at once with the extra
 * "pay_result" = "cancel", unless a test has set testPayResult ("success", "fail"), which is used once.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity
{
	/** 仅供测试设定的支付结果，用一次即清空 */
	public static String testPayResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String result = "cancel";
		if (testPayResult != null)
		{
			result = testPayResult;
			testPayResult = null;
		}
		Intent data = new Intent();
		data.putExtra("pay_result", result);
		setResult(result.equals("cancel") ? RESULT_CANCELED : RESULT_OK, data);
		finish();
	}
}
