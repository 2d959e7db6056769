/*
 * Signs the user in to the phone service, with failover between servers and an app-update prompt.
 * login resets the login status, shows a progress dialog and then works on a worker thread. There,
 * initMsgServer brings up the message object for a server index, and vvLogin validates the fields
 * and sends the request through Common.vvLogin. Replies come back through the inherited callbacks:
 * dealWithLoginResult stores the connection data, then checkUpdate and loginSuccess move on to
 * MainActivity, while dealWithTimeOut retries with the next server index. Input errors found on
 * the worker thread reach the UI through loginHandler.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyActivity {

    private Button btnLogin, btnRegister, btnFindPwd;
    private EditText txtPhoneNumber, txtpwd;
    private String strPhoneNumber, strPassword;
    /**
     * Result of the last isItfObjectExists poll in initMsgServer.
     */
    private boolean isMsgObjectExists = false;
    public ProgressDialog myDialog = null;
    /**
     * Serials whose timeout has already triggered a failover, so repeated timeout reports for the
     * same request retry only once.
     */
    private ArrayList<Integer> serialList = new ArrayList<Integer>();
    /**
     * Server index passed to Common.setServerInfo. It runs from 0 up to the stored ITFE_SIZE
     * inclusive and returns to 0 after the last index times out.
     */
    private int itfeFlag = 0;

    private static final int PHONENUMBER_NULL = 1;
    private static final int PASSWORD_NULL = 2;
    private static final int PASSWORDLESS_FOURCHARACTERS = 3;
    /**
     * Created on the UI thread, so messages that vvLogin posts from the worker thread are shown on
     * the UI thread.
     */
    private Handler loginHandler = new Handler() {

        public void handleMessage(Message msg) {
            if ((myDialog != null) && (myDialog.isShowing()))
                myDialog.dismiss();
            switch (msg.what) {
                case PHONENUMBER_NULL:
                    Common.MessageBox(LoginActivity.this, R.string.login_nullusername);
                    break;
                case PASSWORD_NULL:
                    Common.MessageBox(LoginActivity.this, R.string.login_nullpassword);
                    break;
                case PASSWORDLESS_FOURCHARACTERS:
                    Common.MessageBox(LoginActivity.this, R.string.password_error_warning);
                    break;
            }
        }

    };

    @Override
    protected void dealWithTimeOut(String msg) {
        super.dealWithTimeOut(msg);
        if ((myDialog != null) && (myDialog.isShowing()))
            myDialog.dismiss();
        // A timeout with no message text ends the attempt without failover.
        if (msg == null) {
            Common.MessageBox(LoginActivity.this, R.string.login_failed);
        } else {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                JSONObject jsonResult = Common.AnalyseJson(jsonObj, 0);
                int serial = jsonResult.getInt("Serial");
                // Try the next server once per timed-out request
                if (serialList.indexOf(serial) == -1) {
                    serialList.add(serial);
                    // Example with ITFE_SIZE 2: timeouts move itfeFlag from 0 to 1 to 2, logging
                    // in again each time. The timeout at index 2 resets it to 0 and reports
                    // failure. With the default of 0 there is no failover.
                    if (itfeFlag < sp.getInt("ITFE_SIZE", 0)) {
                        itfeFlag++;
                        login(itfeFlag,false);
                    } else {
                        if ((myDialog != null) && (myDialog.isShowing()))
                            myDialog.dismiss();
                        itfeFlag=0;
                        Common.MessageBox(LoginActivity.this, R.string.login_failed);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int dealWithLoginResult(JSONObject jsonObj) throws JSONException {
        int resultCode;

        if ((myDialog != null) && (myDialog.isShowing()))
            myDialog.dismiss();

        JSONObject jsonResult = Common.AnalyseJson(jsonObj, 0);
        JSONObject jsonData = Common.AnalyseJson(jsonObj, 1);
        resultCode = jsonResult.getInt("Result");
        // A positive Result carries the connection string and service id. These are handed to the
        // phone service before the status is set to 2 and the update check runs.
        if (resultCode > 0) {
            Constants.connectStr = jsonData.getString("ConnectStr");
            Constants.serviceId = jsonData.getInt("ServiceId");
            Constants.phoneService.setItfLiveInfo(Constants.serviceId, Constants.connectStr, 5);
            
            Common.setLoginStatus(editor, 2);

            checkUpdate(jsonObj);
        } else {
            Common.setLoginStatus(editor, 0);

            // -7 offers a forced login on the same server index; every other code ends with a
            // message and status 0.
            if (resultCode == -7) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.already_login);

                builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        login(itfeFlag,true);

                    }
                });

                builder.setNegativeButton(R.string.cancer, null);

                builder.show();
            } else if (resultCode == -4) {
                Common.MessageBox(LoginActivity.this, R.string.login_password_error);
            } else if (resultCode == -8) {
                Common.MessageBox(LoginActivity.this, R.string.update_app_warning);
            } else if (resultCode == -5) {
                Common.MessageBox(this, R.string.bad_number);
            } else {
                Common.MessageBox(this, R.string.login_failed);
            }
        }
        return resultCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        
        initView();
        
        autoLogin();
        
    }
    
    /**
     * The status is cleared and the old message object destroyed first, so every attempt,
     * including a failover, starts from scratch.
     */
    private void login(int itfeID,Boolean forcedLogin) {
        Common.setLoginStatus(editor, 0);

        Constants.phoneService.destroyItfObject();

        if ((myDialog != null) && (!myDialog.isShowing())) {

            myDialog.show();
        }
        // The polling and the request run on a worker thread because initMsgServer sleeps between
        // checks.
        new Thread() {
            public void run() {
                initMsgServer(itfeID);
                vvLogin(forcedLogin);
            }
        }.start();
    }

    private void initMsgServer(int itfeID) {
        // Sets the server for itfeID and polls every 500 ms, repeating for as long as the message
        // object does not exist.
        do {
            Common.setServerInfo(itfeID, sp);
            isMsgObjectExists = Constants.phoneService.isItfObjectExists();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (isMsgObjectExists == false);
    }
    
    private void autoLogin(){
        // Auto-login sends the number and placeholder password that initView has already filled
        // in. SETTING_AUTOLOGIN is set only by loginSuccess.
        if (sp.getBoolean("SETTING_AUTOLOGIN", false)) {
            login(itfeFlag,false);
        }
    }
    
    private void vvLogin(Boolean forcedLogin) {

        strPhoneNumber = txtPhoneNumber.getText().toString();
        strPassword = txtpwd.getText().toString();
        // Checks run in order: empty number, empty password, then fewer than 4 characters. Each
        // failure posts one message and nothing is sent.
        if (TextUtils.isEmpty(strPhoneNumber)) {
            loginHandler.obtainMessage(PHONENUMBER_NULL).sendToTarget();
        } else if (TextUtils.isEmpty(strPassword)) {
            loginHandler.obtainMessage(PASSWORD_NULL).sendToTarget();
        } else if (strPassword.length() < 4) {
            loginHandler.obtainMessage(PASSWORDLESS_FOURCHARACTERS).sendToTarget();
        } else {
            // "000000" is the placeholder shown for the saved, already encrypted password
            if ("000000".equals(strPassword) && !TextUtils.isEmpty(sp.getString("USER_USERPASSWORD", "")))
                strPassword = sp.getString("USER_USERPASSWORD", "");
            else
                strPassword = Constants.phoneService.encryptPasswd(strPassword);
            Common.vvLogin(LoginActivity.this, strPhoneNumber, strPassword, forcedLogin, sp);
            // Saved right after the request is sent, whatever its outcome. At this point
            // strPassword holds the encrypted form, not the typed text.
            saveXMLInfo();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Refreshes the fields when the user returns to this screen, showing the placeholder when
        // a password is saved.
        txtPhoneNumber.setText(sp.getString("USER_USERNAME", ""));
        String xmlPwd = sp.getString("USER_USERPASSWORD", "");
        if (!TextUtils.isEmpty(xmlPwd)) {
            txtpwd.setText("000000");
        }
    }

    private void initView() {
        myDialog = new ProgressDialog(LoginActivity.this);
        myDialog.setMessage(getResources().getText(R.string.wait));
        myDialog.setCancelable(false);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnFindPwd = (Button) findViewById(R.id.btnFindPasswd);
        txtpwd = (EditText) findViewById(R.id.txtPasswd);
        txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNbr);

        btnRegister.setOnClickListener(new btnRegisterOnClickListener());

        btnLogin.setOnClickListener(new btnLoginOnClickListener());

        btnFindPwd.setOnClickListener(new btnFindPwdOnClickListener());

        txtPhoneNumber.setText(sp.getString("USER_USERNAME", ""));
        String xmlPwd = sp.getString("USER_USERPASSWORD", "");
        if (!TextUtils.isEmpty(xmlPwd)) {
            txtpwd.setText("000000");
        }
    }

    private void checkUpdate(JSONObject jsonObj) throws JSONException {
        JSONObject jsonData = Common.AnalyseJson(jsonObj, 1);
        // NeedUpdate 1 shows the plain update title, 2 the must-update title; any other value goes
        // straight to loginSuccess. Both prompt buttons also continue to loginSuccess.
        int needupdate = jsonData.getInt("NeedUpdate");
        String updateAppUrl = jsonData.getString("Url");
        String updateContent = jsonData.getString("Content");

        switch (needupdate) {
            case 1:
                updateDialog(false, updateAppUrl, updateContent);
                break;
            case 2:
                updateDialog(true, updateAppUrl, updateContent);
                break;
            default:
                loginSuccess();
        }
    }

    private void updateDialog(boolean isMust, final String updateAppUrl, String updateContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isMust ? R.string.update_must : R.string.update);
        builder.setMessage(updateContent);
        builder.setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // loginSuccess runs before the browser opens, so MainActivity is started and this
                // activity is finished either way.
                loginSuccess();
                Intent intent = new Intent();
                Uri uri = Uri.parse(updateAppUrl);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loginSuccess();
            }
        });
        builder.show();
    }

    private void saveXMLInfo() {
        editor.putString("USER_USERNAME", strPhoneNumber);
        editor.putString("USER_USERPASSWORD", strPassword);
        editor.commit();
    }

    private void loginSuccess() {

        // Turns on auto-login so that the next time this screen opens, it signs in without a tap.
        editor.putBoolean("SETTING_AUTOLOGIN", true);
        editor.commit();

        Intent msgServiceIntent = new Intent(this, MsgStateService.class);
        startService(msgServiceIntent);

        Intent phoneServiceIntent = new Intent(this, PhoneStateService.class);
        startService(phoneServiceIntent);
        
        // The launching intent is reused so that its data URI carries over to MainActivity.
        Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);// 打开主界面
        Uri uri = intent.getData();
        if (uri != null && "tel".equals(uri.getScheme())) {
            // Takes everything after the first colon, so tel:12345 gives 12345, which MainActivity
            // receives along with checked 1.
            String number = uri.toString().substring(uri.toString().indexOf(':') + 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("checked", 1);
            intent.putExtra("number", number);
        } else {
            intent.putExtra("checked", 0);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press hides the dialog; Back also finishes the activity and ends the process.
        if ((myDialog != null))
            myDialog.dismiss();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LoginActivity.this.finish();
            System.exit(0);
        }

        return super.onKeyDown(keyCode, event);
    }

    class btnLoginOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            login(itfeFlag,false);
        }
    }

    class btnRegisterOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        }
    }

    class btnFindPwdOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // The trimmed number must be non-empty and pass Common.isPhoneNumberValid before
            // FindPasswordActivity opens with it as phoneNum.
            strPhoneNumber = txtPhoneNumber.getText().toString().trim();
            if ("".equals(strPhoneNumber) || strPhoneNumber == null) {
                Common.MessageBox(LoginActivity.this, R.string.register_MobilephoneNULL);
            } else {
                if (!Common.isPhoneNumberValid(strPhoneNumber)) {
                    Common.MessageBox(LoginActivity.this, R.string.register_MobileValid);
                } else {
                    Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);// 忘记密码
                    intent.putExtra("phoneNum", strPhoneNumber);
                    startActivity(intent);
                }
            }
        }
    }

}
