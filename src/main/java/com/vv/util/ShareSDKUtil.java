/*
 * Opens the ShareSDK one-key share dialog, using the title and text from DownloadShareInfoUtil.
 * When the user picks a platform, the customize callback builds a tracking URL tagged with a
 * platform type and a timestamp, and shapes that platform's parameters. It then uploads the type,
 * time and URL to the server through Constants.phoneService. showShare stores its context in a
 * static field so that OneKeyShareCallback can show a toast when sharing finishes.
 */
package com.vv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.velberen.vvipphone.R;
import com.vv.common.Common;
import com.vv.common.Constants;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareSDKUtil {

	/**
	 * Holds the context from the most recent showShare call; OneKeyShareCallback reads it for the
	 * completion toast.
	 */
	private static Context context;
	
	public static void showShare(Context context) {
		ShareSDKUtil.context = context;
		// Initialises ShareSDK before the OnekeyShare dialog is built and shown.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 通知欄標題
		oks.setNotification(R.drawable.ic_launcher, context.getString(R.string.app_name));
		// 分享标题
		oks.setTitle(DownloadShareInfoUtil.getShareTitle());
		// 分享文本
		oks.setText(DownloadShareInfoUtil.getShareText());
		// imagePath是图片的本地路径
		oks.setImagePath("/sdcard/VV/pic/vv.png");
		
		// 网站名称
		oks.setSite(DownloadShareInfoUtil.getShareTitle());
		oks.setSiteUrl("http://vv.example/");
		oks.setCallback(new OneKeyShareCallback());
		//为了判断不同平台
		oks.setShareContentCustomizeCallback(ShareContentCustomizeDemo(context));
		oks.show(context);
	}
	
	/**
	 * onShare runs for the chosen platform before sending, so changes to paramsToShare apply only
	 * to that share.
	 */
	private static ShareContentCustomizeCallback ShareContentCustomizeDemo(final Context context) {
		ShareContentCustomizeCallback scc =  new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				Log.d("VV", "platform.getName()=" + platform.getName());
				String shareUrl="";
				String shareType="";
				
				// The same timestamp goes into the URL's [TIME] placeholder and into the upload
				// body, so the two can be matched.
				String shareTime = Common.getSysDate("yyyyMMddHHmmss");
				String shareText = null;
				DownloadShareInfoUtil.getShareTitle();
				
				shareText = DownloadShareInfoUtil.getShareText();
				
				// Both WeChat targets share a webpage with the launcher icon as thumbnail. Weibo
				// and SMS append the URL to the text. QQ and QZone carry it as the title URL. Any
				// other platform leaves shareType and shareUrl empty but still uploads.
				if (Wechat.NAME.equals(platform.getName())) {
					// 微信
					shareType = "WC_FREIND";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);// 分享包含链接的消息
					paramsToShare.setUrl(shareUrl);
					Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
					paramsToShare.setImageData(bitmap);
					
				} else if (WechatMoments.NAME.equals(platform.getName())) {
					// 微信朋友圈
					shareType = "WC_FGROUP";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);// 分享包含链接的消息
					paramsToShare.setUrl(shareUrl);
					Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
					paramsToShare.setImageData(bitmap);
				
				} else if (SinaWeibo.NAME.equals(platform.getName())) { 
					// 新浪微博
					shareType = "WEIBO";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setText(shareText+shareUrl);

				} else if (ShortMessage.NAME.equals(platform.getName())) { 
					// 短信
					shareType = "SMS";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setText(shareText+shareUrl);
					// Clears the image path set in showShare, so the SMS carries only text.
					paramsToShare.setImagePath(null);

				} else if (QQ.NAME.equals(platform.getName())) {
					// QQ好友
					shareType = "QQ_FREIND";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setTitleUrl(shareUrl);

				} else if (QZone.NAME.equals(platform.getName())) {
					// QQ空间
					shareType = "QQ_ZONE";
					shareUrl = DownloadShareInfoUtil.getShareUrl(shareType,shareTime);
					
					paramsToShare.setTitleUrl(shareUrl);
					paramsToShare.setSiteUrl(shareUrl);
				}
				Log.d("VV",shareUrl);
								
				//请求上传分享内容
				JSONObject  uploadShareInfo = new JSONObject();
				// The same serial goes in the header and in the itfSend call, pairing the request
				// with its reply.
				int serial = Common.getSerial();
				try {
					JSONObject header = new JSONObject();
					JSONObject body = new JSONObject();
					// header
					header.put("MsgName", "UploadShareInfo");
					header.put("Serial", serial);
					// body
					body.put("ConnectStr", Constants.connectStr);
					body.put("ServiceId", Constants.serviceId);
					body.put("ShareType",shareType);
					body.put("ShareTime", shareTime);
					body.put("ShareUrl", shareUrl);
					// 获取json
					uploadShareInfo = Common.AllJsonInterface(header, body);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("VV", uploadShareInfo.toString());
				// 发送(上传分享内容)
				int result = Constants.phoneService.itfSend(uploadShareInfo.toString(), serial, null);
				Log.d("VV", "result="+result);
			    
			}
		};
		return scc;
	}
	
	// 弹出Toast
	static class OneKeyShareCallback implements PlatformActionListener {
		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			Log.d("VV", "操作成功");
			Toast
					.makeText(
							context,
							cn.sharesdk.framework.utils.R
									.getStringRes(context, "share_completed"),
							Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(Platform plat, int action) {
			Log.d("VV", "操作取消");
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
			Log.d("VV", "操作失败");
		}
	}
}
