/*
 * Shows one contact's name and numbers, taken from the launching intent, and lets the user mark or
 * unmark the contact as collected or put a call shortcut on the home screen. During init each
 * number is checked against the local database. Numbers not yet known as VV are sent to the phone
 * service as a VV query. Known VV numbers get a status query, and its reply, through
 * dealWithQueryNumberStatusResult, redraws the number rows. The collect buttons write to the
 * database and set the result code. The shortcut button builds call options for every number and
 * either asks the user to pick one or adds the only one directly.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.adapter.ContactDetailAdapter;
import com.velberen.vvipphone.widget.WidgetToCallActivity;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailActivity extends MyActivity implements
        View.OnClickListener {

    private Button btn_back;// 返回按钮
    private String id;
    private TextView txt_name;
    private ImageView user_head;// 头像
    private ListView listView;
    /**
     * Read from the numbers extra, which init expects to be present; both the adapter and the
     * shortcut options are built from this list.
     */
    private ArrayList<String> numbers;
    private ContactDetailAdapter adapter;
    private String name;
    private String user;
    private TextView add_collect;
    private TextView remove_collect;
    private TextView add_desktop_collect;
    /**
     * 1 means the id is already collected; any other value is treated as not collected.
     */
    private int isCollectId;

    @Override
    protected int dealWithQueryNumberStatusResult(JSONObject jsonObj)
            throws JSONException {

        // A positive value from the base handling redraws the rows with the new status; -2 leads
        // to re-login; any other value leaves the screen unchanged.
        int ret = super.dealWithQueryNumberStatusResult(jsonObj);
        if (ret > 0) {
            adapter.notifyDataSetChanged();
        } else if(ret == -2) {
            // 用户在其他设备已经登录
            Common.reLogin(this, sp);

        }

        return ret;
    }

    /**
     * Left empty, so invite-register replies change nothing on this screen.
     */
    @Override
    protected void dealWithInviteRegisterReuslt(JSONObject jsonObj)
            throws JSONException {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactsdetails);
        init();
    }

    private void init() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        name = bundle.getString("name");
        numbers = (ArrayList<String>) bundle.getSerializable("numbers");
        id = bundle.getString("id");

        // The saved user name, or empty if none is stored, goes to the adapter together with the
        // shared preferences.
        user = sp.getString("USER_USERNAME", "");
        btn_back = (Button) findViewById(R.id.btn_contactsdetails_goback);
        txt_name = (TextView) findViewById(R.id.contacts_details_name);
        txt_name.setText(name);

        user_head = (ImageView) findViewById(R.id.contacts_details_photo);// 用户头像

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ContactDetailAdapter(ContactDetailActivity.this, numbers,
                name, user, sp);
        listView.setAdapter(adapter);

        btn_back.setOnClickListener(this);
        add_collect = (TextView) findViewById(R.id.contacts_details_add_collect);
        remove_collect = (TextView) findViewById(R.id.contacts_details_remove_collect);
        add_collect.setOnClickListener(this);
        remove_collect.setOnClickListener(this);
        // Only one of the two collect buttons is visible at a time, chosen from the database here
        // and swapped on each click.
        isCollectId = DatabaseHelper.getInstance().isCollectId(id);

        if(isCollectId == 1) {
            remove_collect.setVisibility(View.VISIBLE);
            add_collect.setVisibility(View.GONE);
        } else{
            add_collect.setVisibility(View.VISIBLE);
            remove_collect.setVisibility(View.GONE);
        }

        add_desktop_collect = (TextView) findViewById(R.id.contacts_details_add_desktop_collect);
        add_desktop_collect.setOnClickListener(this);
        // checkVVNumber queries only numbers the database does not mark as VV, while the status
        // query below runs only for those it does, so each number gets exactly one of the two
        // requests.
        for (int i = 0; i < numbers.size(); i++) {
            checkVVNumber(numbers.get(i));
            int isVVNumber = DatabaseHelper.getInstance().isVVNumber(
                    numbers.get(i));
            if (isVVNumber == 1) {
                Common.queryVVNumberStatus(numbers.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_contactsdetails_goback:
                finish();
                break;
            case R.id.contacts_details_add_collect:

                DatabaseHelper.getInstance().insertCollectId(id);
                remove_collect.setVisibility(View.VISIBLE);
                add_collect.setVisibility(View.GONE);

                // Collected again after a removal, the contact stays in the caller's list.
                setResult(RESULT_CANCELED);
                break;
            case R.id.contacts_details_remove_collect:

                DatabaseHelper.getInstance().deleteCollectId(id);
                add_collect.setVisibility(View.VISIBLE);
                remove_collect.setVisibility(View.GONE);

                // Result code 2 marks a removal; a later add click in the same visit replaces it
                // with RESULT_CANCELED, since only the last setResult before finishing counts.
                setResult(2);
                break;
            case R.id.contacts_details_add_desktop_collect:

                // Each number yields a paid option and, if the database marks it as VV, a free
                // option too. Example: numbers 111 (plain) and 222 (VV) give three options, so a
                // picker is shown; a single plain number gives one option, which is added at once.
                ArrayList<HashMap<String, String>> numberData = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < numbers.size(); i++) {
                    String number = numbers.get(i);
                    Boolean isFree = false;
                    makeItem(numberData, number, isFree);

                    int numberType = 0;
                    numberType = DatabaseHelper.getInstance().isVVNumber(
                            number);

                    if (numberType == 1) {
                        isFree = true;
                        makeItem(numberData, number, isFree);
                    }
                }

                if (numberData.size() > 1) {
                    showListDialog(name, numberData);
                } else {
                    addShortcut(name, numberData.get(0).get("number"));
                }

                break;
            default:
                break;
        }
    }

    /**
     * Appends one option whose title is the paid or free label followed by the number; the free
     * option dials the number prefixed with 10001, the paid one dials it as given.
     */
    private void makeItem(ArrayList<HashMap<String, String>> numberData,
                          String number, Boolean isFree) {

        HashMap<String, String> map = new HashMap<String, String>();

        String titleStr;
        if (isFree) {
            titleStr = getResources().getText(R.string.call_the_free_phone)
                    .toString();
            map.put("number", "10001" + number);
        } else {
            titleStr = getResources().getText(R.string.call_the_pay_phone)
                    .toString();
            map.put("number", number);
        }

        map.put("title", titleStr + number);
        numberData.add(map);

    }

    private void showListDialog(final String name,
                                final ArrayList<HashMap<String, String>> numberData) {
        // Titles are copied in numberData order, so the index the dialog reports selects the
        // matching number.
        final String[] titles = new String[numberData.size()];
        for (int i = 0; i < numberData.size(); i++) {
            titles[i] = numberData.get(i).get("title");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = getResources()
                .getText(R.string.add_desktop_contacts).toString();

        builder.setTitle(title);

        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addShortcut(name, numberData.get(which).get("number"));
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

    }

    private void addShortcut(String name, String number) {
        // 创建快捷方式的Intent
        Intent addShortCutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 是否允许重复创建
        addShortCutIntent.putExtra("duplicate", true);
        // 快捷方式的图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.icon_desktopcontacts);
        // The shortcut opens WidgetToCallActivity with type 0, the contact name and the chosen
        // number, and the launcher labels it with the same name.
        Intent startIntent = new Intent(this, WidgetToCallActivity.class);
        startIntent.putExtra("type", 0);
        startIntent.putExtra("name", name);
        startIntent.putExtra("phoneNumber", number);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
        sendBroadcast(addShortCutIntent);
        // Shown as soon as the broadcast is sent; the launcher sends no reply back.
        Toast.makeText(this, getString(R.string.successfully_added),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a VV query for the number in its +86 form, with a fresh serial as command id, through
     * the phone service; the reply is not handled in this method. Reassigning number only changes
     * the local copy, so the caller's string stays without the prefix.
     */
    private static void checkVVNumber(String number) {
        int isVVNumber = DatabaseHelper.getInstance().isVVNumber(number);

        if (isVVNumber != 1) {
            // 查询该号码是否为VV号码
            int cmdId = Common.getSerial();
            number = "+86" + number;
            String preSendData = Common.getQueryVVNumberSendJson(number,
                    0, cmdId);
            Constants.phoneService.itfSend(preSendData.toString(), cmdId,
                    null);
        }

    }

}
