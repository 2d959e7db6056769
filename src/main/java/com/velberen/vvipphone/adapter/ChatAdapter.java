/*
 * Binds a list of chat messages to rows that show either incoming content on the left or outgoing
 * content on the right, chosen by each entity's location. getView reuses recycled rows through a
 * ViewHolder, first hiding every sub-layout with resetViewHolder and then showing only the one
 * that fits the message type: linkified text, a location address or a picture. Phone-like digit
 * runs in text become clickable spans that open a menu activity. Outgoing rows also show a send
 * status, and a failed message can be resent from its row, which updates the database and redraws
 * the list.
 */
package com.velberen.vvipphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberen.vvipphone.BaiduMapShowActivity;
import com.velberen.vvipphone.ChatTransparentMenuActivity;
import com.velberen.vvipphone.R;
import com.velberen.vvipphone.ShowImageActivity;
import com.velberen.vvipphone.bean.MsgEntity;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;
import com.vv.imageloader.cache.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdapter extends BaseAdapter {
	
	/**
	 * Matches an optional prefix of a 3–4 digit group in parentheses, 3–4 digits plus a hyphen, or
	 * one whitespace, followed by 7 to 15 digits; in "call 0755-12345678" the match is
	 * "0755-12345678".
	 */
	private static final String REG = "(\\(\\d{3,4}\\)|\\d{3,4}-|\\s)?\\d{7,15}";
	Context context;
	LayoutInflater lInflater;
	ImageLoader mImageLoader;
	/**
	 * Holds the bitmap last decoded for a local outgoing picture; it is set to null whenever a
	 * recycled row is rebound.
	 */
	Bitmap photo;
	List<MsgEntity> msgList;
	/**
	 * user and number are only read when a failed message is rebuilt for resending.
	 */
	String user;
	String number;
	
	public ChatAdapter(Context c, List<MsgEntity> msgList, String user, String number){
		context = c;
		lInflater = LayoutInflater.from(c);
		mImageLoader = new ImageLoader(c);	
		this.msgList = msgList;
		this.user = user;
		this.number = number;
	}
	 

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reads the entity at position, gets or creates the row and its holder, resets all parts to
	 * hidden, then makes visible only the side and the content view the message needs.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgEntity entity = msgList.get(position);
		int location = entity.getLocation();	//获取消息方向:0/1向左/向右

		ViewHolder viewHolder;
		if(null == convertView){
			convertView = lInflater.inflate(R.layout.adapter_chat, null);
			
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView)convertView.findViewById(R.id.tv_sendtime);//发送时间
			viewHolder.tvContent_left = (EditText)convertView.findViewById(R.id.tv_chat_content_left);//消息内容
			viewHolder.tvContent_right = (EditText)convertView.findViewById(R.id.tv_chat_content_right);//消息内容
			
			viewHolder.rl_Left = (RelativeLayout)convertView.findViewById(R.id.chatting_msg_center_left);//布局
			viewHolder.rl_Right = (RelativeLayout)convertView.findViewById(R.id.chatting_msg_center_right);//布局
			viewHolder.imgView_left = (ImageView) convertView.findViewById(R.id.chat_img_left); //图片
			viewHolder.layout_img_left = (RelativeLayout) convertView.findViewById(R.id.chat_layout_img_left);
			viewHolder.imgView_right = (ImageView) convertView.findViewById(R.id.chat_img_right); //图片
			viewHolder.layout_img_right = (RelativeLayout) convertView.findViewById(R.id.chat_layout_img_right);
			viewHolder.location_left = (RelativeLayout) convertView.findViewById(R.id.chat_location_left);
			viewHolder.location_right = (RelativeLayout) convertView.findViewById(R.id.chat_location_right);
			viewHolder.location_text_left = (TextView) convertView.findViewById(R.id.chat_location_text_left);
			viewHolder.location_text_right = (TextView) convertView.findViewById(R.id.chat_location_text_right);
			viewHolder.local = location;
			viewHolder.sendTimeOut = (TextView)convertView.findViewById(R.id.chat_item_sendTimeOut);
			
			// New rows are reset too, so every row starts from the same all-hidden state no matter
			// what the layout declares.
			resetViewHolder(viewHolder);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
			// A recycled row may last have shown the other side or another message type, so
			// everything is hidden and unhooked before rebinding.
			resetViewHolder(viewHolder);
			this.photo = null;
		}
		// Only SMT_NORMAL, SMT_CS and SMT_GEO are matched by name; any other type goes to the
		// picture branch.
		String msgType = entity.getMsgType();	//获取消息类型：SMT_NORMAL/SMT_CS/SMT_PIC/SMT_GEO
		//显示不同方向的消息内容
		if (location == 0) {
			viewHolder.rl_Left.setVisibility(View.VISIBLE);
			
			viewHolder.tvSendTime.setText(entity.getDate()); //设置时间
			
			if("SMT_NORMAL".equals(msgType) || "SMT_CS".equals(msgType)){
				viewHolder.tvContent_left.setVisibility(View.VISIBLE); //EditText
				// The number spans are added to the SpannableString before setText so the styled
				// text is what the EditText shows.
				SpannableString sp = new SpannableString(entity.getMessage());
				filterNumber(sp, false);
				viewHolder.tvContent_left.setText(sp);	//设置消息内容
				// LinkMovementMethod is what passes taps to the ClickableSpan; without it,
				// detected numbers would be underlined but not respond.
				viewHolder.tvContent_left.setMovementMethod(LinkMovementMethod.getInstance());
			}else if("SMT_GEO".equals(msgType)){
				viewHolder.location_left.setVisibility(View.VISIBLE);
				viewHolder.location_left.setOnClickListener(onClick(msgType, entity.getMessage()));
				String locationStr = entity.getMessage();
				// A location message must contain '*'; only the text before the first '*' is
				// shown, while the full string goes to the map screen when tapped.
				String addres = locationStr.substring(0, locationStr.indexOf("*"));
				viewHolder.location_text_left.setText(addres);
				
			}else {//图片，需要加载
				viewHolder.layout_img_left.setVisibility(View.VISIBLE);//布局
				String url = entity.getMessage();
				mImageLoader.DisplayImage(url, viewHolder.imgView_left,false);//用ImageLoad方式加载
				// This listener opens the full image only when the type is exactly SMT_PIC; for
				// other non-text types a tap does nothing.
				viewHolder.layout_img_left.setOnClickListener(onClick(msgType, url));
			}
			
		}else{
			viewHolder.rl_Right.setVisibility(View.VISIBLE);
			
			viewHolder.tvSendTime.setText(entity.getDate());//设置时间
			
			if("SMT_NORMAL".equals(msgType)  || "SMT_CS".equals(msgType)){
				viewHolder.tvContent_right.setVisibility(View.VISIBLE);//EditText
				SpannableString sp = new SpannableString(entity.getMessage());
				filterNumber(sp, true);
				viewHolder.tvContent_right.setText(sp);	//设置消息内容
				viewHolder.tvContent_right.setMovementMethod(LinkMovementMethod.getInstance());
            }else if("SMT_GEO".equals(msgType)){
            	viewHolder.location_right.setVisibility(View.VISIBLE);
            	viewHolder.location_right.setOnClickListener(onClick(msgType, entity.getMessage()));
            	String locationStr = entity.getMessage();
				String addres = locationStr.substring(0, locationStr.indexOf("*"));
				viewHolder.location_text_right.setText(addres);
			}else {//图片：网址用ImageLoad加载，本地文件转成bitmap加载
				
				viewHolder.layout_img_right.setVisibility(View.VISIBLE);//布局
				try {
					// Outgoing pictures may be remote URLs, loaded asynchronously, or local file
					// paths, which are decoded here on the calling thread.
					if(entity.getMessage().startsWith("http")){
						String url = entity.getMessage();
						mImageLoader.DisplayImage(url, viewHolder.imgView_right,false);//用ImageLoad方式加载
						viewHolder.layout_img_right.setOnClickListener(onClick(msgType, url));
					}else{
					this.photo = Common.compressPictures(entity.getMessage());
					viewHolder.imgView_right.setImageBitmap(this.photo);
					viewHolder.layout_img_right.setOnClickListener(onClick(msgType, entity.getMessage()));
					
					}
					
				} catch (Exception e) {
					// On failure the row keeps the default picture set in resetViewHolder.
					e.printStackTrace();
				}
			}
			// Status 3 shows a red "failed" label that resends on tap, 2 shows "sent", 1 shows
			// "sending"; any other value leaves the label empty and gray as reset.
			if(entity.getSend_status() == 3){
            	viewHolder.sendTimeOut.setText(context.getResources().getText(R.string.send_failed));
            	viewHolder.sendTimeOut.setTextColor(context.getResources().getColor(R.color.red));
            	viewHolder.sendTimeOut.setOnClickListener(btnSendTimeOutOnClick(entity));
            }else if(entity.getSend_status() == 2){
            	viewHolder.sendTimeOut.setText(context.getResources().getText(R.string.sent));
            }else if(entity.getSend_status() == 1){
            	viewHolder.sendTimeOut.setText(context.getResources().getText(R.string.sending));
            }
			
		}
		return convertView;
	}
	
	/**
	 * Hides every side and content container, restores the default picture and clears every click
	 * listener and the status label, so no stale content or handler survives recycling.
	 */
	private void resetViewHolder(ViewHolder holder){
		//不显示布局
		holder.rl_Left.setVisibility(View.GONE);
		holder.rl_Right.setVisibility(View.GONE);
		holder.tvContent_left.setVisibility(View.GONE);
		holder.tvContent_right.setVisibility(View.GONE);
		holder.layout_img_left.setVisibility(View.GONE);
		holder.layout_img_right.setVisibility(View.GONE);
		//恢复到默认图片
		holder.imgView_left.setImageResource(R.drawable.default_pic);
		holder.imgView_right.setImageResource(R.drawable.default_pic);
		
		holder.location_left.setVisibility(View.GONE);
		holder.location_right.setVisibility(View.GONE);
		
		// Listeners capture the previous entity or URL, so they must be cleared or a recycled row
		// would open or resend the wrong message.
		holder.tvContent_right.setOnClickListener(null);
		holder.tvContent_left.setOnClickListener(null);
		holder.layout_img_left.setOnClickListener(null);
		holder.layout_img_right.setOnClickListener(null);
		holder.sendTimeOut.setOnClickListener(null);
		holder.sendTimeOut.setText("");
		holder.sendTimeOut.setTextColor(context.getResources().getColor(R.color.msg_gray));
	}
	
	/**
	 * Caches the row's views so findViewById runs only once, when the row is inflated.
	 */
	class ViewHolder{
		public TextView tvSendTime;
		public EditText tvContent_left;
		public EditText tvContent_right;
		public RelativeLayout rl_Left;
		public RelativeLayout rl_Right;
		public ImageView imgView_left;
		public ImageView imgView_right;
		public RelativeLayout layout_img_left;
		public RelativeLayout layout_img_right;
		public RelativeLayout location_left;
		public RelativeLayout location_right;
		public TextView location_text_left;
		public TextView location_text_right;
		public int local;
		public TextView sendTimeOut;
	}
	
	/**
	 * Builds a row tap handler: SMT_GEO opens the map screen with the raw location string, SMT_PIC
	 * opens the image viewer with the URL or path, and other types are ignored.
	 */
	View.OnClickListener onClick(final String type, final String msg){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("SMT_GEO".equals(type)){
					String locationStr = msg;
					Intent intent = new Intent();
					intent.setClass(context, BaiduMapShowActivity.class);
					intent.putExtra("locationStr", locationStr);
					context.startActivity(intent);
				}else if("SMT_PIC".equals(type)){
					Intent it = new Intent();
                	it.setClass(context, ShowImageActivity.class);
                	it.putExtra("imgUrl", msg);
                	context.startActivity(it);
				}
			}
		};
	}
	
	 /*
     * 发送超时的事件监听
     */
    private View.OnClickListener btnSendTimeOutOnClick(final MsgEntity entity)
    {
        // Resends unless the message is SMT_PIC with a non-http body, so local pictures are never
        // resent; for example an SMT_PIC with an "http..." URL is resent.
        return new View.OnClickListener()
        {

            public void onClick(View v)
            {
            	//本地图片不重发，其他消息可以重发
            	if("SMT_GEO".equals(entity.getMsgType()) 
            		|| "SMT_NORMAL".equals(entity.getMsgType()) 
            		|| "SMT_CS".equals(entity.getMsgType()) 
            		|| !"SMT_PIC".equals(entity.getMsgType()) || entity.getMessage().startsWith("http")){
            		int serial = entity.getSerial();
            		// The same serial is reused, so the resend replaces the database record of the
            		// original message rather than adding a new one.
            		String sendJson = Common.getSendMsgJson(user, number,
    						entity.getMessage(), entity.getMsgType(), serial);
    				// A non-negative result marks the message as sending (1), a negative one keeps
    				// it failed (3); either way the status is saved before the list redraws.
    				int result = Constants.phoneService.itfSend(sendJson, serial, null);
    				if(result >= 0){
    					entity.setSend_status(1);
    				}else{
    					entity.setSend_status(3);
    				}
    				DatabaseHelper.getInstance().updateSendMsgStatus(serial, entity.getSend_status());
                    ChatAdapter.this.notifyDataSetChanged();
            	}
            }
        };
    }
	
	/**
	 * Each match gets three spans over the same range: clickable, underline and, for outgoing text
	 * only, a white foreground colour.
	 */
	private void filterNumber(Spannable s, Boolean isRight) {
		Matcher m = Pattern.compile(REG).matcher(s.toString());
		while(m.find()){
			String text = m.group();
			TextClickableSpan span = new TextClickableSpan(text);
			// EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either edge
			// of the match.
			s.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			UnderlineSpan us = new UnderlineSpan();
			s.setSpan(us, m.start(),m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(isRight){
				ForegroundColorSpan fs=new ForegroundColorSpan(Color.WHITE);
				s.setSpan(fs, m.start(),m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
    /**
     * Carries the matched digit text and, when tapped, starts the menu activity with it as the
     * "text" extra.
     */
    public class TextClickableSpan extends ClickableSpan {
    	
    	private String text;
    	public TextClickableSpan(String text){
    		this.text = text;
    	}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(context, ChatTransparentMenuActivity.class);
			intent.putExtra("text", text);
			context.startActivity(intent);
		}
    	
    } 

	
}
