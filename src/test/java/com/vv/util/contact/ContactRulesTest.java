/*
 * Robolectric tests that fix how contacts get pinyin sort keys and order, how ContactListFilter
 * matches numbers and names, which phone numbers Common accepts, and two DatabaseHelper rules. The
 * contact() helper derives each sort key the same way the first test checks. The database tests
 * share DatabaseHelper.getInstance().
 */
package com.vv.util.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberen.vvipphone.AppHost;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;
import com.vv.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The address book's sorting, searching and number rules, and how the database keeps numbers. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

	/**
	 * JUnit runs this before every test method, so each test starts right after
	 * AppHost.freshProcess().
	 */
	@Before
	public void freshProcess() throws Exception {
		AppHost.freshProcess();
	}

	private static Contact contact(String name, String... numbers) {
		Contact c = new Contact();
		c.setName(name);
		// The sort key is the first letter of the pinyin: 李四 gives L, bob gives B, and 8号 gives #.
		c.setSortKey(Common.getAlpha(Common.toPinYin(name)));
		c.getNumbers().addAll(Arrays.asList(numbers));
		return c;
	}

	@Test
	public void sortKeysComeFromPinyinAndHashSortsFirst() {
		assertEquals("ZHANGSAN", Common.toPinYin("张三"));
		assertEquals("LIa", Common.toPinYin("李a"));
		assertEquals("Z", Common.getAlpha(Common.toPinYin("张三")));
		assertEquals("B", Common.getAlpha("bob"));
		// Text that does not start with a letter, blank text and null all give #.
		assertEquals("#", Common.getAlpha(Common.toPinYin("123")));
		assertEquals("#", Common.getAlpha("  "));
		assertEquals("#", Common.getAlpha(null));

		ArrayList<Contact> list = new ArrayList<Contact>(Arrays.asList(
				contact("张三"), contact("bob"), contact("8号"), contact("Alice"), contact("李四")));
		Collections.sort(list, new SortKeyComparator());
		StringBuilder names = new StringBuilder();
		for (Contact c : list) {
			names.append(c.getName()).append(',');
		}
		// Order follows the sort keys # (8号), A, B, L (李四), Z (张三), so # sorts before every letter
		// and lowercase bob sorts as B.
		assertEquals("8号,Alice,bob,李四,张三,", names.toString());
	}

	@Test
	public void filterMatchesNumbersOrNamesIgnoringCaseOnce() {
		ArrayList<Contact> list = new ArrayList<Contact>(Arrays.asList(
				contact("Alice", "13800000001", "13900000123"), contact("Bob", "123456"),
				contact("ALAN", "555")));
		// 123 matches Alice through 13900000123 and Bob through 123456, but not ALAN, and the
		// results keep the input list's order.
		ArrayList<Contact> byNumber = ContactListFilter.filter(list, "123");
		assertEquals(2, byNumber.size());
		assertEquals("Alice", byNumber.get(0).getName());
		assertEquals("Bob", byNumber.get(1).getName());

		// al matches Alice and ALAN by name whatever their case.
		ArrayList<Contact> byName = ContactListFilter.filter(list, "al");
		assertEquals(2, byName.size());
		assertEquals("ALAN", byName.get(1).getName());

		assertTrue(ContactListFilter.filter(list, "xyz").isEmpty());
		list.add(contact("Carol", "+86 139 0000 0002"));
		assertEquals("Carol", ContactListFilter.filter(list, "+86").get(0).getName()); // as typed, not a pattern
		// The query is plain text: read as a regular expression, l.c would match the lic in Alice.
		assertTrue(ContactListFilter.filter(list, "l.c").isEmpty());
	}

	@Test
	public void phoneNumberValidity() {
		assertTrue(Common.isPhoneNumberValid("13800000001"));
		assertTrue(Common.isPhoneNumberValid("+8613800000001"));
		// 32 digits is the longest accepted; the 33-digit number below fails.
		assertTrue(Common.isPhoneNumberValid("12345678901234567890123456789012"));
		assertFalse(Common.isPhoneNumberValid("123456789012345678901234567890123"));
		assertFalse(Common.isPhoneNumberValid(""));
		assertFalse(Common.isPhoneNumberValid("138-0000"));
		assertFalse(Common.isPhoneNumberValid("abc"));
	}

	@Test
	public void aVVNumberKeptInAnotherFormTakesTheContactsId() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.insertVVNumber("-1", "+8613700000001");
		db.insertVVNumber("7", "13700000001");
		// Looking up the +86 form gives 7, the id inserted later under the bare form, not -1.
		assertEquals("7", db.getVVIdByNumber("+8613700000001"));
	}

	@Test
	public void deletingMessagesOfAnEmptyNumberDeletesNone() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.insertMessageCount("13700000002", "13700000009", "20240101 10:00:00");
		db.deleteMessageFromNumber("");
		// The empty number deletes nothing, so this message remains; hasMessage takes the two
		// numbers in the opposite order to insertMessageCount.
		assertTrue(db.hasMessage("13700000009", "13700000002"));
		db.deleteMessageFromNumber("13700000002");
		assertFalse(db.hasMessage("13700000009", "13700000002"));
	}

	@Test
	public void noPhoneBookGivesAnEmptyAddressBook() {
		// With no phone book, the list comes back empty rather than null.
		assertTrue(ContactList.getConctList(RuntimeEnvironment.getApplication(), 0, true).isEmpty());
	}
}
