/*
 * Shows the lines collected in the shared static logList, one per line, in a text view. The text
 * is built once in onCreate, so entries added later appear only when the activity is created
 * again.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.widget.TextView;

import com.vv.common.MyActivity;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends MyActivity {
    private TextView tvwLog;
    public static List<String> logList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        tvwLog = (TextView) findViewById(R.id.tvw_log);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < logList.size(); i++) {
            sb.append(logList.get(i) + "\n");
        }
        tvwLog.setText(sb.toString());
    }

}
