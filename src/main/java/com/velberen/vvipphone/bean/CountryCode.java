/*
 * Holds one country's dialing code with its English, simplified-Chinese and traditional-Chinese
 * names, and works out a sort index from the name that a language tag picks, computing it once and
 * then reusing it.
 */
package com.velberen.vvipphone.bean;

import com.vv.common.Common;

	public class CountryCode {
		private String index;
		private String cc;
		private String countryNameEN;
		private String countryNameCN;
		private String countryNameTW;
		public CountryCode(String cc, String countryNameEN, String countryNameCN, String countryNameTW)
		{
			// A leading plus is added when it is missing, so "86" and "+86" are both stored as
			// "+86"; a null cc throws here.
			this.cc = cc.startsWith("+") ? cc : "+" + cc;
			this.countryNameEN = countryNameEN;
			this.countryNameCN = countryNameCN;
			this.countryNameTW = countryNameTW;
		}
		public String getIndex(String language)
		{
			// The index is cached for whichever language asks first. Later calls with another
			// language get that cached value until setIndex replaces it.
			if (index == null) {
				String pinyin = Common.toPinYin(getCountryName(language));
				index = Common.getAlpha(pinyin);
			}
			return index;
		}
		public void setIndex(String index)
		{
			this.index = index;
		}
		public String getIndex()
		{
			return getIndex("zh-rCN");
		}
		public String getCc() {
			return cc;
		}
		public void setCc(String cc) {
			this.cc = cc.startsWith("+") ? cc : "+" + cc;
		}
		public String getCountryNameEN() {
			return countryNameEN;
		}
		public void setCountryNameEN(String countryNameEN) {
			this.countryNameEN = countryNameEN;
		}
		public String getCountryNameCN() {
			return countryNameCN;
		}
		public void setCountryNameCN(String countryNameCN) {
			this.countryNameCN = countryNameCN;
		}
		public String getCountryNameTW() {
			return countryNameTW;
		}
		public void setCountryNameTW(String countryNameTW) {
			this.countryNameTW = countryNameTW;
		}
		public String getCountryName(String language) {
			// Only "en" and "zh-rTW" are matched exactly. Any other tag, "zh-rCN" included, falls
			// back to the simplified-Chinese name, and a null tag throws.
			return (language.equals("en")) ? countryNameEN : ((language.equals("zh-rTW")) ? countryNameTW : countryNameCN);
		}
	}
