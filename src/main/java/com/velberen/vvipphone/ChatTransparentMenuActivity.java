/*
 * Shows a transparent menu for the text passed in the intent extra "text", offering to copy it,
 * call it, or cancel. The title is that text followed by the title the layout provides. Call
 * starts MainActivity in a new task with checked set to 1 and the text as number. Each action then
 * closes this activity, and so does any touch on the background.
 */
package com.velberen.vvipphone;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 
 * @功能： 点击短信中的手机号码和时间的时候弹出的透明菜单页面
 */
public class ChatTransparentMenuActivity extends Activity {
    private TextView tvw_title;
    private Button btn_cancel;
    private Button btn_copy;
    private Button btn_call;
    private RelativeLayout rlt_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chattransparentmenu);//设置布局
        initView();//初始化控件属性
        initData();//初始化数据
    }

    /**
     * 初始化控件属性
     */
    private void initView() {
        rlt_bg = (RelativeLayout)findViewById(R.id.rlt_bg);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_copy = (Button)findViewById(R.id.btn_copy);
        btn_call = (Button)findViewById(R.id.btn_call);
        tvw_title = (TextView)findViewById(R.id.tvw_title);
    }

    /**
     * 初始化数据，分别为按钮添加点击事件，事件所需信息通过包含源头的Intent而来
     */
    private void initData() {
        String text = getIntent().getStringExtra("text");//接受从源头传来的信息
        String titleStr = tvw_title.getText().toString();//从资源中引入的标题内容
        tvw_title.setText(text + titleStr);//最终生成的标题内容
        // One listener type serves all four views and branches on the view id. The title matches
        // no case, so tapping it does nothing.
        btn_call.setOnClickListener(onClick(text));
        btn_copy.setOnClickListener(onClick(text));
        btn_cancel.setOnClickListener(onClick(text));
        tvw_title.setOnClickListener(onClick(text));
        rlt_bg.setOnTouchListener(onTouch());
    }

    /**
     * OnClickListener为全部可点击的按钮添加的点击事件
     * @param text  消息内容
     * @return 新的OnClickListener对象
     */
    private View.OnClickListener onClick(final String text) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_cancel://按下取消
                    	finish();//关闭页面
                        break;
                    case R.id.btn_copy://按下复制
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);//获得设备文本复制板
                        cmb.setText(text);//讲消息内容放入文本复制板
                        finish();//关闭窗口
                        break;
                    case R.id.btn_call://按下通话
                        Intent intent = new Intent();//实例化新的Intent对象
                        intent.setClass(ChatTransparentMenuActivity.this, MainActivity.class);//设置intent目标Activity为MainActivity
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//设置Intent的flag
                        intent.putExtra("checked", 1);//设置附加信息checked
                        intent.putExtra("number",text);//为intent设置附加信息消息内容
                        startActivity(intent);//启动intent
                        finish();//关闭Activity
                        break;
                }
            }
        };

    }

    /**
     * touch监听器
     * @return 新的touch监听器
     */
    private View.OnTouchListener onTouch() {
        // Any touch on the background closes the menu and returns true, so the event is used up
        // here.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        };
    }
}
