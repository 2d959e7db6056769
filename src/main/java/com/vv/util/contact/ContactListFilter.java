package com.vv.util.contact;

import com.velberen.vvipphone.bean.Contact;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactListFilter {

	/**
	 * regEx is matched as typed (quoted, so "+86" or "a.b" is plain text). find() matches anywhere
	 * in the text, ignoring case.
	 */
	public static ArrayList<Contact> filter(ArrayList<Contact> oldList,String regEx) {
		ArrayList<Contact> newList = new ArrayList<Contact>();
		//启用不区分大小写的匹配
		Pattern pat = java.util.regex.Pattern.compile(Pattern.quote(regEx),Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < oldList.size(); i++) {
			Contact contact = oldList.get(i);
			Boolean flag = false;
			for (int j = 0; j < contact.getNumbers().size(); j++) {
				if(pat.matcher(contact.getNumbers().get(j)).find()) {
					flag = true;
					break;
				}
			}
			// The name is checked only when no number matched, so each contact is added at most
			// once and keeps its original order.
			if (flag) {
				newList.add(contact);
			} else {
				if(pat.matcher(contact.getName()).find()) {
					newList.add(contact);
				}
			}
		}
		return newList;
	}

	
}
