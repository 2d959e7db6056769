/*
 * Adds a phone contact after the server confirms the number is a VV number. saveInfo reads the
 * form, uses the number as the name when the name is empty, and asks for confirmation if the local
 * database already lists the number as a VV number. checkVVNumber then sends an IsVVNumber request
 * with a new serial and keeps that serial in serialList. dealWithIsVVNumberResult handles only
 * replies whose serial is in that list. On a positive reply it writes the contact to the system
 * contacts and to the local database, then finishes with result 1.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends MyActivity implements
	View.OnClickListener {

    private EditText edit_name;
    private EditText edit_number;
    private Button btn_back;
    private Button btn_save;

    private String name = null;
    private String number = null;
    private ProgressDialog myDialog;
    /**
     * Cleared by dealWithHandler whenever any message arrives.
     */
    private boolean isTimeOut = true;
    
    /**
     * Serials of the requests this screen sent; a reply is treated as this screen's own only if
     * its serial is listed here.
     */
    private ArrayList<Integer> serialList = new ArrayList<Integer>();

    @Override
    protected void dealWithHandler(Message msg) {
	// The wait dialog is closed on every incoming message, whether or not that message answers
	// this screen's request.
	if (myDialog != null)
	    myDialog.dismiss();

	isTimeOut = false;
	super.dealWithHandler(msg);
    }

    @Override
    protected void dealWithTimeOut(String from) {
	Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT)
		.show();
    }

    @Override
    protected void dealWithIsVVNumberResult(JSONObject obj)
	    throws JSONException {
    	JSONObject itf = Common.AnalyseJson(obj, 0);
    	JSONObject valuePart = Common.AnalyseJson(obj, 1);
    	
    	// The header part carries Serial and Result, and the value part carries VVNumbers.
    	int theSerial = itf.getInt("Serial");
    	
    	// A reply to a request this screen did not send goes to the superclass unchanged.
    	if (serialList.indexOf(theSerial) == -1){
    		super.dealWithIsVVNumberResult(obj);
    		return;
    	}else{
			int result = itf.getInt("Result");
			// A result above 0 means the number was found, 0 means it is not a VV number, and -2
			// goes to Common.badResult; any other value is shown as a connection failure.
			if (result > 0) {
			    String mobiles = valuePart.getString("VVNumbers");
			    if (mobiles == null) {
				Toast.makeText(this, R.string.not_vv_number,
					Toast.LENGTH_SHORT).show();
			    } else {
					// Removes the prefix added by checkVVNumber, so "+861234" is stored as "1234".
					if (mobiles.startsWith("+86"))
					    mobiles = mobiles.substring(3);
					
					// The sort key comes from the pinyin of the name.
					String sort_key = Common.getAlpha(Common.toPinYin(name));
					// On failure addContact returns "-1", and that value is passed to both
					// database inserts.
					String contact_id = addContact(name, mobiles);
					DatabaseHelper.getInstance().insertNumberList(contact_id, name, mobiles, sort_key);
					DatabaseHelper.getInstance().insertVVNumber(contact_id,mobiles);
					Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
					// Result code 1 tells the calling screen that a contact was added.
					setResult(1);
					finish();
			    }
			} else if (result == 0) {
			    Toast.makeText(this, R.string.not_vv_number,
				    Toast.LENGTH_SHORT).show();
			} else if (result == -2){
					Common.badResult(this, sp);
			}else{
			    Toast.makeText(this, R.string.connect_failed,
				    Toast.LENGTH_SHORT).show();
			}
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_addcontact);

	initView();

    }

    private void initView() {
	edit_name = (EditText) findViewById(R.id.add_friend_name);
	edit_number = (EditText) findViewById(R.id.add_friend_number);
	btn_back = (Button) findViewById(R.id.add_friend_goback);
	btn_save = (Button) findViewById(R.id.add_friend_save);

	btn_back.setOnClickListener(this);
	btn_save.setOnClickListener(this);

	myDialog = new ProgressDialog(this);
	myDialog.setMessage(getResources().getText(R.string.wait));
	myDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.add_friend_goback:
	    finish();
	    break;
	case R.id.add_friend_save:
	    saveInfo();
	    break;
	}

    }
    
    /**
     * Returns true only when the database flag is 1, a VV id other than "-1" is stored, and a name
     * exists for the number.
     */
    private boolean isAlreadyVVNumber(String number) {
	Boolean result = false;

	
	int isVVNum = DatabaseHelper.getInstance().isVVNumber(number);
	if (isVVNum == 1) {
	    String vvId = DatabaseHelper.getInstance().getVVIdByNumber(number);
	    String aName = DatabaseHelper.getInstance().getNameByNumber(number);
	    if (!"-1".equals(vvId) && aName != null) {
		result = true;
	    }
	}

	return result;
    }
    
    private void saveInfo() {
		name = edit_name.getText().toString();
		number = edit_number.getText().toString();
	
		// With an empty number the screen only shows a message, and no request is sent.
		if (TextUtils.isEmpty(number)) {
		    Toast.makeText(this, R.string.empty_message, Toast.LENGTH_SHORT).show();
		} else {
		    if (TextUtils.isEmpty(name))
		        name = number;
		
			// When the number is already known, the request is sent only after the user confirms
			// with the positive button.
			if (isAlreadyVVNumber(number)) {
			    new AlertDialog.Builder(this)
				    .setTitle(R.string.warning)
				    .setMessage(R.string.is_exists_vv_numbers)
				    .setPositiveButton(R.string.relogin,
					    new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog,
							int which) {
						    checkVVNumber();
						}
					    })
				    .setNegativeButton(R.string.cancer, null)
				    .show();
	
			}else{
			    checkVVNumber();			
			}
		}
    }
    
    private void checkVVNumber(){
    // The dialog cannot be cancelled and stays open until the next message reaches
    // dealWithHandler.
    myDialog.show();
    JSONObject sendData = new JSONObject();
    JSONObject commomPart = new JSONObject();
    JSONObject jObject = new JSONObject();
    int serial = Common.getSerial();
    try {
	commomPart.put("MsgName", "IsVVNumber");
	commomPart.put("Serial", serial);
	jObject.put("ConnectStr", Constants.connectStr);
	jObject.put("ServiceId", Constants.serviceId);
	// The country prefix is added to the number exactly as typed.
	jObject.put("Numbers", "+86" + number);
	jObject.put("SendSerial", 1);

	sendData = Common.AllJsonInterface(commomPart, jObject);

    } catch (Exception e) {
	e.printStackTrace();
    }

    Constants.phoneService.itfSend(sendData.toString(), serial, null);
    // The serial is recorded so that the reply can be recognized in dealWithIsVVNumberResult.
    serialList.add(serial);
	}
    
    /**
     * 向通讯录插入一条新的记录
     * @return 新联系人的ID，失败时为"-1"
     */
    public String addContact(String name, String phoneNum) {
    
    	// This value stays "-1" if the batch throws either of the caught exceptions.
    	String id = "-1";
    	try{	    		
    		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
    		ContentResolver resolver = getContentResolver();
    		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    		// 向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
    		ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
    								   .withValue("account_name", null)	    			
    								   .build();	    
    		operations.add(op);
    		
    		
    		// 设置联系人的名字
    		uri = Uri.parse("content://com.android.contacts/data");
    		// The back reference to index 0 fills raw_contact_id with the id created by the first
    		// operation, so all three rows belong to one raw contact.
    		op = ContentProviderOperation.newInsert(uri)
    	    				   .withValueBackReference("raw_contact_id", 0)
    	    				   .withValue("mimetype", "vnd.android.cursor.item/name")
    	    				   .withValue("data2", name)
    	    				   .build();
    		operations.add(op);
    		
    		// 设置联系人的号码
    		op = ContentProviderOperation.newInsert(uri)
    	    			       .withValueBackReference("raw_contact_id", 0)
    	    			       .withValue("mimetype", "vnd.android.cursor.item/phone_v2") 
    	    			       .withValue("data1", phoneNum)	    	    				    
    	    			       .withValue("data2", "2")
    	    			       .build();
    		// In the contacts provider, data2 "2" marks the number as a mobile number.
    		operations.add(op);
    		// All three inserts are applied together, and their results come back in the order of
    		// the operations.
    		ContentProviderResult []results = resolver.applyBatch("com.android.contacts", operations);
    		
    		uri = results[0].uri;
    		id = uri.getPathSegments().get(1);
    		} catch (RemoteException e) {
    		e.printStackTrace();
    		} catch (OperationApplicationException e) {
    		e.printStackTrace();
    		}
    	
    		return id;
    }
}
