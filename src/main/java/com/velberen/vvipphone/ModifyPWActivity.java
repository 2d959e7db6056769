/*
 * Lets the user change the login password and sends the change to the server in the background.
 * The confirm button checks that the old password, once encrypted, matches the stored encrypted
 * password and that the new one is non-empty and at least four characters long. It then shows a
 * non-cancelable progress dialog and starts a worker thread that sends an UpdateLoginPasswd
 * request and waits 20 seconds. Any message reaching dealWithHandler closes the dialog and clears
 * isTimeOut, so the worker only posts its timeout message when nothing was handled. On success the
 * saved password and auto-login are cleared and the user is sent back to LoginActivity.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPWActivity extends MyActivity {
    private EditText txtOldPWD;	//旧密码输入框
    private EditText txtNewPWD;	//新密码输入框
    private Button btnEnter;//确定修改按钮
    private Button btnGoBack;//退回按钮
    private CheckBox cbxDisplayPwd;

    private String strOldPWD;
    private String strNewPWD;
    public ProgressDialog myDialog = null;

    /**
     * Each request's worker thread sets it and dealWithHandler clears it, so the worker thread posts
     * the timeout message only when no reply was handled during its 20-second wait.
     */
    private boolean isTimeOut = true;	//是否超时仍然没有结果,主要考虑服务若在其它线程收到数据,然后调用Handler来处理结果

    @Override
    protected void dealWithHandler(Message msg) {
        // myDialog stays null until the first request is started, so a message arriving before
        // then must not touch it.
        if (myDialog != null){
            myDialog.dismiss();
        }
        // Cleared for every message, not only the password reply, and before delegating, so the
        // worker's check after its sleep sees that a reply was handled.
        isTimeOut = false;

        super.dealWithHandler(msg);
    }

    /**
     * 超时未返回结果,弹出提示信息
     */
    @Override
    protected void dealWithTimeOut(String result) {
        Toast.makeText(this, R.string.update_pwd_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void dealWithUpdateLoginPasswdResult(JSONObject jsonObj) throws JSONException {
        // Part 0 of the reply, as returned by Common.AnalyseJson, is the object that carries the
        // integer Result field.
        JSONObject jsonResult = Common.AnalyseJson(jsonObj, 0);
        Common.AnalyseJson(jsonObj, 1);
        int Result = jsonResult.getInt("Result");
        // A positive Result means success: the stored password is blanked and auto-login turned
        // off so the next start needs a fresh login, and commit writes them before the dialog
        // appears. -2 goes to Common.reLogin; any other value, such as 0 or -1, does nothing
        // beyond closing the progress dialog.
        if (Result > 0){
            editor.putString("USER_USERPASSWORD", "");
            editor.putBoolean("SETTING_AUTOLOGIN", false);
            editor.commit();
            reLoginWar();
        }
        else if(Result == -2){
            Common.reLogin(this, sp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modifypw);

        txtOldPWD = (EditText) findViewById(R.id.txtModifyOldPasswd);
        txtNewPWD = (EditText) findViewById(R.id.txtModifyNewPasswd);

        //确定修改按钮
        btnEnter = (Button) findViewById(R.id.btnModifySure);
        btnEnter.setOnClickListener(new btnEnterOnClickListener());

        //返回上一页按钮
        btnGoBack  = (Button) findViewById(R.id.btn_modify_goback);
        btnGoBack.setOnClickListener(new btnGoBackOnClickListener());

        //密码显示复选框
        cbxDisplayPwd  = (CheckBox) findViewById(R.id.activity_modifypw_cbx_displaypwd);
        cbxDisplayPwd.setOnCheckedChangeListener(new OnCheckedChange());
    }

    /**
     * Switches both password fields together between masked and plain-text display, following the
     * checkbox state.
     */
    class OnCheckedChange implements CompoundButton.OnCheckedChangeListener{//密码显示复选框改变监听

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                txtNewPWD.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                txtOldPWD.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }else{
                txtNewPWD.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txtOldPWD.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    class btnGoBackOnClickListener implements View.OnClickListener{//退回到上一页监听

        @Override
        public void onClick(View view) {
            finish();
        }
    }

    class btnEnterOnClickListener implements View.OnClickListener{

        int UpdateResult = 0;

        @Override
        public void onClick(View view) {
            // Both inputs are trimmed, so " abcd " is used as "abcd" in the checks and in the
            // request.
            strOldPWD = txtOldPWD.getText().toString().trim();//去除字符串的开头和结尾的空格
            strNewPWD = txtNewPWD.getText().toString().trim();

            if("".equals(strOldPWD)||strOldPWD == null){
                Common.MessageBox(ModifyPWActivity.this, R.string.register_PassWordsNULL);
            }else{
                // The stored value is compared with the encrypted old input, so the preference
                // holds the password in encrypted form; a missing entry is read as "".
                String password = sp.getString("USER_USERPASSWORD",
                        "");
                strOldPWD = Constants.phoneService.encryptPasswd(strOldPWD);
                if (!password.equals(strOldPWD)) {
                    Common.MessageBox(ModifyPWActivity.this, R.string.password_error);
                } else {
                    if("".equals(strNewPWD)||strNewPWD == null){
                        Common.MessageBox(ModifyPWActivity.this, R.string.register_PassWordsNULL);
                    }else{
                        // The length rule applies after trimming: "abc" is rejected, "abcd" is
                        // sent.
                        if (strNewPWD.length() < 4){//新密码长度小于四位,提示弹出框
                            Toast.makeText(ModifyPWActivity.this, R.string.password_error_warning, Toast.LENGTH_SHORT).show();
                        } else {
                            CharSequence strDialogTitle = getString(R.string.warning);// 提示框标题
                            CharSequence strDialogBody = getString(R.string.Loading);// 提示内容
                            myDialog = ProgressDialog.show(ModifyPWActivity.this,
                                    strDialogTitle, strDialogBody, true);
                            // The dialog can only be closed by dealWithHandler, which keeps the
                            // user from starting a second request while one is pending.
                            myDialog.setCancelable(false);//提示框显示过程中，不能取消显示
                            new Thread(){
                                @Override
                                public void run() {
                                    // Reset for each new request before sending, so a reply
                                    // handled for an earlier request does not hide this one's
                                    // timeout.
                                    isTimeOut = true;
                                    // The same serial goes into the message header and is passed
                                    // to itfSend.
                                    int serial = Common.getSerial();
                                    String sendString = getSendJson(strNewPWD,
                                            serial);
                                    Constants.phoneService.itfSend(sendString, serial,
                                            null);

                                    try {
                                        // The worker always sleeps the full 20 seconds, even when
                                        // the reply arrives sooner; it only decides afterwards
                                        // whether to report a timeout.
                                        Thread.sleep(20000L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (isTimeOut) {	//主要考虑服务若在其它线程收到数据,然后调用Handler回来处理数据
                                        // Posts a message with what 0, arg1 -1 and arg2 0 to the
                                        // activity's handler as the timeout signal.
                                        handler.obtainMessage(0, -1, 0).sendToTarget();
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }

    //重新登录提示框
    private void reLoginWar() {
        // Cannot be dismissed, so the user must press OK, which tears down the service objects and
        // returns to the login screen.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(R.string.successful_change_pwd)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Constants.phoneService.destroyItfObject();
                                Constants.phoneService.destroyPhoneObject();

                                Intent intent = new Intent();
                                intent.setClass(ModifyPWActivity.this,
                                        LoginActivity.class);
                                // If LoginActivity is already in the task, every activity above it
                                // is closed instead of a second copy being started.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }

                        }).show();
    }

    /**
     * Builds a header with MsgName and Serial and a body with ConnectStr, the encrypted new
     * password and ServiceId, joined by Common.AllJsonInterface. If any step throws, postJson
     * stays the empty object created first, so "{}" is returned.
     */
    public String getSendJson(String NewPassWords, int serial) {
        JSONObject postJson = new JSONObject();
        try {
            JSONObject packMsgHeader = new JSONObject();
            JSONObject packMsgBody = new JSONObject();

            packMsgHeader.put("MsgName", "UpdateLoginPasswd");
            packMsgHeader.put("Serial", serial);

            packMsgBody.put("ConnectStr", Constants.connectStr);
            packMsgBody.put("NewPwd", Constants.phoneService.encryptPasswd(NewPassWords));
            packMsgBody.put("ServiceId", Constants.serviceId);

            postJson = Common.AllJsonInterface(packMsgHeader, packMsgBody);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return postJson.toString();
    }


}
