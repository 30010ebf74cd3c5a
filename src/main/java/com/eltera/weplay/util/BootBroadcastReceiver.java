/*
 * Starts ServiceDialog for any intent this receiver gets, whatever its action. It also offers a
 * helper that reports whether that service is among the services currently running.
 */
package com.eltera.weplay.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltera.util.ServiceDialog;

import java.util.List;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// 开机时启动service
        Intent serviceIntent = new Intent(context,ServiceDialog.class);
        // The service is started without consulting isServiceRun.
        context.startService(serviceIntent);
	}
	
	protected static final String TAG = "BootReceiver";
    
    // 判断ServiceDialog是否正在运行
    public boolean isServiceRun(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are scanned, matching the exact class name string.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(30);
        
        for(ActivityManager.RunningServiceInfo info:list)
        {
            if("com.eltera.util.ServiceDialog".equals(info.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
