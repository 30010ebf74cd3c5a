/*
 * Stand-in for the Alipay SDK demo's PayDemoActivity (billing): takes no payment and finishes at once,
 * cancelled; the account is left unpaid.
 */
package com.alipay.sdk.pay.demo;

import android.app.Activity;
import android.os.Bundle;

public class PayDemoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
