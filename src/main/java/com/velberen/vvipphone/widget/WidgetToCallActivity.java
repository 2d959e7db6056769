/*
 * Forwards a widget tap by reusing the incoming intent and its extras. Without a phone service it
 * opens StartActivity. With one, a tel: URI goes to MainActivity with the number; otherwise the
 * phone state picks MainActivity or, for state 3, CallingActivity. Every path finishes this
 * activity.
 */
package com.velberen.vvipphone.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velberen.vvipphone.CallingActivity;
import com.velberen.vvipphone.MainActivity;
import com.velberen.vvipphone.StartActivity;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

public class WidgetToCallActivity extends MyActivity {
    
    private boolean isLogin = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Constants.phoneService==null)
		    isLogin = false;
		else
		    Constants.phoneService.getPhoneState();
		
		Intent intent = getIntent();
		
		if(isLogin){
		    
    		Uri uri = intent.getData();
    		if(uri!=null && "tel".equals(uri.getScheme())){
    		    // The number is the decoded part after "tel:", so "tel:%2B8612345" gives "+8612345".
    		    String number = uri.getSchemeSpecificPart();
    		    
    		    intent.setClass(this, MainActivity.class);
    		    // setFlags replaces any flags the incoming intent carried rather than adding to
    		    // them.
    		    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		    intent.putExtra("checked", 1);
                intent.putExtra("number", number);
    		} else if(Constants.phoneService.getPhoneState()!=3) {
                // Any state other than 3 opens MainActivity with the extras the widget put on the
                // intent.
                intent.setClass(this, MainActivity.class);
            } 
            else {
                intent.setClass(this, CallingActivity.class);
            }
    		
    		startActivity(intent);
    		finish();
    		
		} else {
		    intent.setClass(this, StartActivity.class);
		    startActivity(intent);
            finish();
		}
	}
	

}
