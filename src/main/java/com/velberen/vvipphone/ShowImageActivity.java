/*
 * Displays one image full screen in a PhotoView, taking the "imgUrl" extra. Values that start with
 * "http" are loaded through ImageLoader unless they equal "failure"; any other value is treated as
 * a local path and shown as a compressed bitmap.
 */
package com.velberen.vvipphone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.vv.common.Common;
import com.vv.common.MyActivity;
import com.vv.imageloader.cache.ImageLoader;
import com.vv.photoview.PhotoView;

public class ShowImageActivity extends MyActivity {

	private PhotoView photoview;
	ImageLoader mImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showimage);
		photoview = (PhotoView) findViewById(R.id.photoview);
		String imgUrl = getIntent().getStringExtra("imgUrl");
		if (imgUrl.startsWith("http")) {
			mImageLoader = new ImageLoader(this);
			if(!"".equals(imgUrl)&&!"failure".equals(imgUrl)){
				mImageLoader.DisplayImage(imgUrl, photoview,false);
			}
			
		} else {
			Bitmap photo = Common.compressPictures(imgUrl);
			photoview.setImageBitmap(photo);
		}
	}
	/**
	 * 返回按钮事件
	 */
	public void goBack(View v) {
		finish();
	}

}
