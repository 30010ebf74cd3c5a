/*
 * Stand-in for the zxing camera scanner's CaptureActivity. There is no camera: it finishes with
 * RESULT_OK and the code under extra "result" only when a test has handed it one in testScanResult
 * (used once); otherwise it finishes with RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity
{
	/** 仅供测试交给扫描器的码，用一次即清空 */
	public static String testScanResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (testScanResult != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("result", testScanResult);
			testScanResult = null;
			Intent data = new Intent();
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
