/*
 * Shows the phone number passed in the phoneNum extra by RegisterActivity and closes itself when
 * the start button is tapped.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vv.common.MyActivity;

public class RegisterSuccessActivity extends MyActivity {
	private TextView tvw_phoneNum;
	private Button btn_Start;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registersuccess);
		tvw_phoneNum = (TextView) findViewById(R.id.tvw_phoneNum);
		String phoneNum = getIntent().getStringExtra("phoneNum");
		tvw_phoneNum.setText(phoneNum);
		
		// The start button only finishes this screen; RegisterActivity has already finished itself
		// before starting this one.
		btn_Start = (Button) findViewById(R.id.btn_statr);
		btn_Start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RegisterSuccessActivity.this.finish();
			}
		});
	}
}
