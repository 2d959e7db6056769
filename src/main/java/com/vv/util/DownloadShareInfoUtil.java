/*
 * Keeps the add-value, comment and share settings from a server JSON reply in static fields, which
 * every getter reads. dealWithDownloadShareInfo must run first; until then the IDs read 0 and the
 * strings read null. The URL getters fill the [TYPE] and [TIME] placeholders through dealWithUrl.
 * The share URL, title and text fall back to built-in values when they are null or empty. isNew
 * and setUserShareID use SharedPreferences to track which share ID the current user last saw.
 */
package com.vv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vv.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadShareInfoUtil {
	
	private static String shareUrl,shareTitle,shareText;
	private static String addValueUrl,commentUrl;
	private static int addValueID,commentID,shareID;
	private static String addValueNewUrl,commentNewUrl,shareNewUrl;
	
	/**
	 * getInt and getString throw JSONException on any missing key, so fields parsed before that
	 * key keep their new values and later ones keep their old ones.
	 */
	public static void dealWithDownloadShareInfo(JSONObject data) throws JSONException {
		JSONObject infoObj = Common.AnalyseJson(data, 1);
		addValueID = infoObj.getInt("AddValueID");
		addValueNewUrl = infoObj.getString("AddValueNewUrl");
		addValueUrl = infoObj.getString("AddValueUrl");
		
		commentID = infoObj.getInt("CommentID");
		commentNewUrl = infoObj.getString("CommentNewUrl");
		commentUrl = infoObj.getString("CommentUrl");
		
		shareID = infoObj.getInt("ShareID");
		shareNewUrl = infoObj.getString("ShareNewUrl");
		shareUrl = infoObj.getString("ShareUrl");
		
		shareTitle = infoObj.getString("ShareTitle");
		shareText = infoObj.getString("ShareText");
	}
	
	private static void Log(String s) {
		android.util.Log.d("VV", s);
	}
	
	public static int getAddValueID() {
		return addValueID;
	}
	
	public static String getAddValueNewUrl(String type,String time) {
		return addValueNewUrl;
	}
	
	public static String getAddValueUrl(String type,String time) {
		return dealWithUrl(addValueUrl, type, time);
	}
	
	public static int getCommentID() {
		return commentID;
	}
	
	public static String getCommentNewUrl() {
		return commentNewUrl;
	}
	
	public static String getCommentUrl(String type,String time) {
		return dealWithUrl(commentUrl, type, time);
	}
	
	public static int getShareID() {
		return shareID;
	}

	public static String getShareNewUrl() {
		return shareNewUrl;
	}
	
	public static String getShareUrl(String type,String time) {
		// Checked before dealWithUrl, which would throw on a null URL if no share info has been
		// parsed.
		if (shareUrl == null || "".equals(shareUrl)) {
			return "http://vv.example/";
		}
		return dealWithUrl(shareUrl, type, time);
	}
	
	public static String getShareTitle() {
		if (shareTitle != null && !"".equals(shareTitle)) {
			return shareTitle;
		} else {
			return "VV国际电话";
		}
	}
	
	public static String getShareText() {
		if (shareText != null && !"".equals(shareText)) {
			return shareText;
		} else {
			return "推荐一个能打电话的app--VV国际电话，现在注册送通话分钟数，赶紧来试试吧！";
		}
	}

	/**
	 * Precondition: url is non-null. A null type or time leaves its placeholder in place. Example:
	 * "a?t=[TYPE]&s=[TIME]" with type "SMS" and time "123" becomes "a?t=SMS&s=123".
	 */
	private static String dealWithUrl(String url,String type,String time) {
		String result = url;
		if (type != null) {
			result = result.replace("[TYPE]", type);
		}
		if (time != null) {
			result = result.replace("[TIME]", time);
		}
		return result;
	}
	
	/**
	 * Returns true when the parsed share ID differs from the stored one or the logged-in user
	 * differs from the one recorded. With nothing stored, the stored ID defaults to 0 and both
	 * user names default to "".
	 */
	public static Boolean isNew(SharedPreferences sp) {
		int userShareID = sp.getInt("userShareID", 0);
		String user = sp.getString("USER_USERNAME", "");
		String lastUser = sp.getString("userShareLast", "");
		if (getShareID() == userShareID && user.equals(lastUser)) {
			return false;
		} else {
			return true;
		}
	}
	
	public static void setUserShareID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("SETTING_PREFERENCE",Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("userShareID", getShareID());
		// Records the current user, so isNew reports false until the share ID or the user changes.
		spe.putString("userShareLast", sp.getString("USER_USERNAME", ""));
		spe.commit();
	}
	
}
