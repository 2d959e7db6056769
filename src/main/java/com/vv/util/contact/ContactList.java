/*
 * Caches three contact lists built from the local database: all contacts, VV contacts and
 * collected contacts. On first use the database is filled from the phone's contacts. Each number
 * is stripped of dashes, spaces and a +86 prefix, given a pinyin sort key and stored, then sent to
 * the server in batches to check for VV numbers, and the sync time is saved. getConctList(Context,
 * ...) rebuilds the all-contacts list on refresh or when any list is null. The VV and collected
 * lists are reloaded from the database each time they are requested.
 */
package com.vv.util.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velberen.vvipphone.R;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;
import com.vv.common.SendTool;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactList {
	private static ArrayList<Contact> allNumberList = null;
	private static ArrayList<Contact> vvNumberList = null;
	private static ArrayList<Contact> collectNumberList = null;
	
	/**
	 * initList allocates all three lists together, so they are either all null or all set.
	 */
	public static Boolean isNull() {
		Boolean isNull = false;
		if (allNumberList == null || vvNumberList == null || collectNumberList == null) {
			isNull = true;
		} 
		return isNull;
	}
	
	public static void setContactListNull() {
		allNumberList = null;
		vvNumberList = null;
		collectNumberList = null;
	}

	/**
	 * Does no loading: it returns the cached list, which is null before the first load or when
	 * type is not 0 to 2.
	 */
	public static ArrayList<Contact> getConctList(int type) {
		if (type == 0) {
			return allNumberList;
		} else if (type == 1) {
			return vvNumberList;
		} else if(type == 2){
			return collectNumberList;
		} else {
			return null;
		}
	}
	
	/**
	 * Synchronized so that concurrent callers don't rebuild the shared static lists at once. A
	 * refresh deletes every stored contact, so the count drops to 0 and initList re-imports from
	 * the phone. Any type outside 0 to 2 still loads, then returns null.
	 */
	public static synchronized ArrayList<Contact> getConctList(Context context,int type,Boolean isRefresh) {
		
		Log.d("VV", "获取联系人");
		
		if (isRefresh) {
			DatabaseHelper.getInstance().deleteAllContact();
		}
		if (isRefresh || isNull()) {
			initList(context);
		} 
		ArrayList<Contact> result = null;
		if (type == 0) {
			result = allNumberList;
		} else if (type == 1) {
			getVVContact(context);
			result = vvNumberList;
		} else if(type == 2) {
			getCollectContact(context);
			result = collectNumberList;
		}
		return result;
	}
	
	private static void initList(Context context) {
		// Existing lists are reused and cleared rather than replaced.
		if (isNull()) {
			allNumberList = new ArrayList<Contact>();
			vvNumberList = new ArrayList<Contact>();
			collectNumberList = new ArrayList<Contact>();
		}

		Log.d("VV", "DatabaseHelper.getInstance().getNumberCount()="+DatabaseHelper.getInstance().getNumberCount());
		// The phone import and VV check run only when the database holds no numbers.
		if (DatabaseHelper.getInstance().getNumberCount() == 0) {
			Cursor phoneCursor = getPhoneContact(context);
			getTheFirstLetterAndSaveToDatabase(context, phoneCursor);
			if (phoneCursor != null) {
				phoneCursor.close();
			}
			// 检测存储号码是否是VV号码
			checkVVNumber();
			
			saveSynTime(context);
		} 
		//电话数据已设置完成,设置allNumberList
		allNumberList.clear();
		Cursor numCursor = DatabaseHelper.getInstance().getAllNumberList();
		if (numCursor != null) {
			//存储数据库中索引对应在list中下标，ID唯一
			HashMap<String,Integer> allNumMap = new HashMap<String, Integer>();
			
			while (numCursor.moveToNext()) {
				String id = numCursor.getString(0);
				String name = numCursor.getString(1);
				String numbers = numCursor.getString(2);
				String sortKey = numCursor.getString(3);
				Contact infoCell;
				if(allNumMap.size() == 0 || allNumMap.get(id) == null){
					infoCell = new Contact();
					infoCell.setId(id);
					infoCell.setName(name);
					infoCell.setSortKey(sortKey);
					infoCell.getNumbers().add(numbers);
					
					allNumMap.put(id, allNumberList.size());
					allNumberList.add(infoCell);
				} else {
					infoCell = allNumberList.get(allNumMap.get(id));
					infoCell.getNumbers().add(numbers);
				}
			}
			numCursor.close();
		} else {
			Toast.makeText(context, R.string.no_contact, Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	private static void getVVContact(Context context) {
		vvNumberList.clear();
		Cursor numCursor = DatabaseHelper.getInstance().getVVContact();
		String numbers,id,name,sortKey;
		if (numCursor != null) {
			//存储数据库中索引对应在list中下标，ID唯一
			HashMap<String,Integer> vvNumMap = new HashMap<String, Integer>();
			
			while (numCursor.moveToNext()) {
				id = numCursor.getString(0);
				numbers = numCursor.getString(1);
				name = DatabaseHelper.getInstance().getNameByNumber(numbers);
				// Skips rows whose id is "-1" or whose number has no stored name.
				if ("-1".equals(id) || name == null) {
					continue;
				}
				sortKey = Common.getAlpha(Common.toPinYin(name));
				Contact infoCell;
				if(vvNumMap.size() == 0 || vvNumMap.get(id) == null){
					infoCell = new Contact();
					infoCell.setId(id);
					infoCell.setName(name);
					infoCell.setSortKey(sortKey);
					infoCell.getNumbers().add(numbers);
					
					vvNumMap.put(id, vvNumberList.size());
					vvNumberList.add(infoCell);
				} else {
					infoCell = vvNumberList.get(vvNumMap.get(id));
					infoCell.getNumbers().add(numbers);
				}
			}
			numCursor.close();
		}
	}
	
	/**
	 * Builds one Contact per collected id. The first row with a non-null name sets the id, name
	 * and sort key, and each number from that row onward is added. Ids with no named row are left
	 * out.
	 */
	private static void getCollectContact(Context context) {
		collectNumberList.clear();
		Cursor collectCur = DatabaseHelper.getInstance().getCollectId();
		String id,numbers,name,sortKey;
		if (collectCur == null) {
			return;
		}
		while (collectCur.moveToNext()) {
			Contact infoCell = new Contact();
			id = collectCur.getString(0);
			name = null;
			Cursor numCur = DatabaseHelper.getInstance().getNumberListByCollectId(id);
			while (numCur.moveToNext()) {
				if (name == null) {
					// 第一次
					name = numCur.getString(1);
					// The number on this row is not added; name stays null, so the next row is
					// tried as the first.
					if (name == null) {
						continue;
					}
					sortKey = Common.getAlpha(Common.toPinYin(name));

					infoCell.setId(id);
					infoCell.setName(name);
					infoCell.setSortKey(sortKey);
				} 
				numbers = numCur.getString(2);
				infoCell.getNumbers().add(numbers);
			}
			if (name != null) {
				collectNumberList.add(infoCell);
			}
			numCur.close();
		}
		collectCur.close();
	}
	
	private static Cursor getPhoneContact(Context context) {
		ContentResolver resolver = context.getContentResolver();
		//query(uri, projection, selection, selectionArgs, sortOrder)
		return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {"display_name", "data1", "contact_id"}, null, null, null);
	}
	
	private static void getTheFirstLetterAndSaveToDatabase(Context context,Cursor phoneCursor) {
		String numbers,names,sortKey;
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				// 电话名名字
				names = phoneCursor.getString(0);
				// 电话号码
				numbers = phoneCursor.getString(1);
				String contact_id = phoneCursor.getString(2);
				if (numbers == null || names == null) {
					// 名字或号码为空则跳过
					continue;
				}
				// Example: "+86 123-4567" becomes "+861234567", then "1234567" once the +86 prefix
				// is removed.
				numbers = numbers.replace("-", "");
				numbers = numbers.replace(" ", "");
				if (numbers.startsWith("+86")) {
					numbers = numbers.substring(3);
				}

				sortKey = Common.getAlpha(Common.toPinYin(names));
				DatabaseHelper.getInstance().insertNumberList(contact_id, names, numbers, sortKey);
			}
		}
	}
	
	/**
	 * Numbers already marked as VV with a VV id other than "-1" are skipped. The others are sent
	 * for checking in batches of ten per request.
	 */
	private static void checkVVNumber() {
		Cursor numberCur = DatabaseHelper.getInstance().getAllNumberList();
		String requestNumbers = "";
		String numbers;
		int time = 0,count=0;
		while (numberCur != null && numberCur.moveToNext()) {
			numbers = numberCur.getString(2);
			
			int isVVNumber = DatabaseHelper.getInstance().isVVNumber(numbers);
			if (isVVNumber == 1) {
				String VVId = DatabaseHelper.getInstance().getVVIdByNumber(numbers);
				if (!"-1".equals(VVId)) {
					continue;
				}
			}
			
			// Each number is prepended as "#+86<number>", so a batch lists numbers in reverse.
			// Example: a then b gives "#+86b#+86a", and substring(1) turns it into "+86b#+86a".
			requestNumbers = numbers + requestNumbers;
			requestNumbers = "+86" + requestNumbers;
			requestNumbers = "#" + requestNumbers;
			count++;
			if (count >= 10) {
				requestNumbers = requestNumbers.substring(1);
				//发送
				// 产生串号
				int serial = Common.getSerial();
				// 请求发送的json
				String sendData = Common.getQueryVVNumberSendJson(
						requestNumbers, time,serial);
				// time counts the batches sent; the final partial batch uses the next value.
				time++;
				SendTool.send(sendData.toString(),serial);
				
				//清零
				count=0;
				requestNumbers = "";
			}
		}
		// Sends any remainder of fewer than ten numbers.
		if (!TextUtils.isEmpty(requestNumbers)) {
			requestNumbers = requestNumbers.substring(1);
			// 产生串号
			int serial = Common.getSerial();
			// 请求发送的json
			String sendData = Common.getQueryVVNumberSendJson(
					requestNumbers, time,serial);
			SendTool.send(sendData.toString(),serial);
		}
		//关闭
		if (numberCur != null) {
			numberCur.close();
		}
	}
	
	/**
	 * Stores the sync time string under "synTime" in SETTING_PREFERENCE.
	 */
	public static void saveSynTime(Context context) {
		SharedPreferences settingSP = context.getSharedPreferences(
				"SETTING_PREFERENCE", Context.MODE_PRIVATE);

		SharedPreferences.Editor settingSPE = settingSP.edit();
		// 保存同步时间
		settingSPE.putString("synTime", Common.getSysDate("yyyyMMdd HH:mm:ss"));
		settingSPE.commit();
	}
}
