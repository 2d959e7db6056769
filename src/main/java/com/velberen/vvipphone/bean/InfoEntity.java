/*
 * Plain holder for one conversation summary: number, name, time, last message text, a type string
 * and a count, all set and read through accessors that do no checks.
 */
package com.velberen.vvipphone.bean;

	public class InfoEntity
	{
		private String number = null;
		private String name = null;
		private String time = null;
		private String lastMsg = null;
		private String type = null;
		/**
		 * Starts at zero, while the string fields start out null until they are set.
		 */
		private int count;
		public void setNumber(String num)
		{
			this.number = num;
		}
		public String getNumber()
		{
			return this.number;
		}
		public void setName(String Name)
		{
			this.name = Name;
		}
		public String getName()
		{
			return this.name;
		}
		public void setTime(String Time)
		{
			this.time = Time;
		}
		public String getTime()
		{
			return this.time;
		}
		public void setCount(int Count)
		{
			this.count = Count;
		}
		public int getCount()
		{
			return this.count;
		}
		public String getLastMsg() {
			return lastMsg;
		}
		public void setLastMsg(String lastMsg) {
			this.lastMsg = lastMsg;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
	}
