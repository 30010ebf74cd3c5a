/*
 * Shows the user-services screen from its layout, with no behaviour of its own.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.os.Bundle;

public class UserServices extends Activity{
	@Override  
	protected void onCreate(Bundle savedInstanceState) {                         

	    super.onCreate(savedInstanceState);              
	    
	    setContentView(R.layout.activity_user_services);

	}  
}
