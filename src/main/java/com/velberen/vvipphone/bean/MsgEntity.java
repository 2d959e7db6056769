/*
 * Plain holder for one chat message: its type, a location value, the text, the date, a send status
 * and a packet serial, all read and written through accessors that do no checks.
 */
package com.velberen.vvipphone.bean;

public class MsgEntity
{
	public static final String TAG = "MsgEntity";
	private String msgType;
	/**
	 * Starts at zero until setLocation is called; send_status and serial also default to zero.
	 */
	private int location = 0;
	private String message;
	private String date;
	private int send_status;
	private int serial; //消息包序列号

	public void setMsgType(String type)
	{
		this.msgType = type;
	}
	public String getMsgType()
	{
		return this.msgType;
	}
	
	public void setLocation(int local)
	{
		this.location = local;
	}
	public int getLocation()
	{
		return this.location;
	}
	public void setMessage(String msg)
	{
		this.message = msg;
	}
	public String getMessage()
	{
		return this.message;
	}
	public void setDate(String d)
	{
		this.date = d;
	}
	public String getDate()
	{
		return this.date;
	}
	public int getSend_status() {
		return send_status;
	}
	public void setSend_status(int send_status) {
		this.send_status = send_status;
	}
	
	public int getSerial() {
		return serial;
	}
	public void setSerial(int serial) {
		this.serial = serial;
	}
}
