/*
 * Reads public.xml into a map from "type/name" to id. It then checks every int field of R's nested
 * classes by resolving its id through the app's resources. A pinned field must have the pinned id
 * and resolve to its own name. An unpinned field may fail to resolve, but must never resolve to
 * another resource's name.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The packaged resources keep the ids of the committed R.java: every resource public.xml pins
 * resolves to its own type and name, and no other R field's id resolves to another resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyRFieldResolvesToItsOwnResource() throws Exception {
		Map<String, Integer> pinned = new HashMap<String, Integer>();
		NodeList publics = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/public.xml")).getElementsByTagName("public");
		for (int i = 0; i < publics.getLength(); i++) {
			Element e = (Element) publics.item(i);
			// Integer.decode accepts the 0x-prefixed hex ids the file holds.
			pinned.put(e.getAttribute("type") + "/" + e.getAttribute("name"),
					Integer.decode(e.getAttribute("id")));
		}
		// Fails at once if the parse found far fewer entries than the file should pin.
		assertTrue(pinned.size() > 500);

		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> wrong = new ArrayList<String>();
		int provided = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				// Skips non-int fields, such as int[] arrays, and all of R.styleable, whose ints
				// are attribute indexes rather than resource ids.
				if (f.getType() != int.class || type == R.styleable.class) {
					continue;
				}
				String key = type.getSimpleName() + "/" + f.getName();
				int id = f.getInt(null);
				Integer pin = pinned.get(key);
				String found;
				try {
					found = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					found = null;
				}
				if (pin != null) {
					// Counts each pinned key that R declares, once per field.
					provided++;
					if (pin != id || !key.equals(found)) {
						wrong.add(key + " -> " + found);
					}
				} else if (found != null && !key.equals(found)) {
					wrong.add(key + " taken by " + found);
				}
			}
		}
		// Equal counts mean every pinned entry has a matching R field.
		assertEquals("public.xml pins resources R.java lacks", pinned.size(), provided);
		// Comparing the text with "[]" puts every offending entry into the failure message.
		assertEquals("ids that resolve to another resource", "[]", wrong.toString());
	}
}
