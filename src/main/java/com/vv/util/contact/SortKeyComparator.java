/*
 * Orders contacts by sort key. A "#" key comes before every other key, two "#" keys compare equal,
 * and the rest use the case-sensitive String.compareTo.
 */
package com.vv.util.contact;

import com.velberen.vvipphone.bean.Contact;

import java.util.Comparator;

public class SortKeyComparator implements Comparator<Contact> {  
      
    @Override  
    public int compare(Contact arg0, Contact arg1) {  
    	int ans;
    	// "#" 排在最前
    	if (arg0.getSortKey().equals("#") && !arg1.getSortKey().equals("#")) {
    		ans = -1;
    	} else if (arg1.getSortKey().equals("#") && !arg0.getSortKey().equals("#")) {
    		ans = 1;
    	} else {
    		ans = arg0.getSortKey().compareTo(arg1.getSortKey());
    	}
    	return ans;
    }  
  
}
