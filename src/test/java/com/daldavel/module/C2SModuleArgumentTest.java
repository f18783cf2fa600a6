/*
 * Builds C2SModuleArgument from one JSON text in three ways: Gson through C2SModule.gson, an
 * org.json JSONObject, and the String constructor. check() verifies that all three give the same
 * typed view, and it also verifies toJSONObject() and toString() round trips. Whole numbers in int
 * range come back as Integer and larger ones as Long. Fractions become Double, arrays Object[],
 * and nested objects C2SModuleArgument. A JSON null is a present key whose value is null.
 */
package com.daldavel.module;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C2SModuleArgument from and to JSON, through Gson (the String APIs) and org.json.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleArgumentTest {

	/**
	 * "big" exceeds Integer.MAX_VALUE (2147483647), so it must come back as Long. The list mixes a
	 * number, a string, an object and a nested array.
	 */
	private static final String JSON = "{\"s\":\"x\",\"i\":7,\"big\":5000000000,\"d\":1.5,\"b\":true,\"n\":null,"
			+ "\"list\":[1,\"two\",{\"k\":\"v\"},[3]],\"obj\":{\"inner\":{\"deep\":2}}}";

	private static void check(C2SModuleArgument arg) {
		assertEquals("x", arg.getString("s"));
		assertEquals(7, arg.getInteger("i"));
		assertEquals(Integer.valueOf(7), arg.getObject("i"));
		assertEquals(Long.valueOf(5000000000L), arg.getObject("big"));
		assertEquals(1.5, (Double) arg.getObject("d"), 0);
		assertTrue(arg.getBoolean("b"));
		assertTrue(arg.containsKey("n"));
		assertNull(arg.getObject("n"));
		Object[] list = (Object[]) arg.getObject("list");
		assertEquals(4, list.length);
		assertEquals(1, list[0]);
		assertEquals("two", list[1]);
		assertEquals("v", ((C2SModuleArgument) list[2]).getString("k"));
		assertArrayEquals(new Object[] {3}, (Object[]) list[3]);
		C2SModuleArgument inner = (C2SModuleArgument) ((C2SModuleArgument) arg.getObject("obj")).getObject("inner");
		assertEquals(2, inner.getInteger("deep"));
		// a missing key
		assertNull(arg.getString("missing"));
		assertNull(arg.getObject("missing"));
		assertFalse(arg.getBoolean("missing"));
		assertEquals(0, arg.getInteger("missing"));
		// Getters fall back instead of throwing: getInteger on the string "x" gives 0, just as for
		// a missing key.
		assertEquals(0, arg.getInteger("s"));
		assertFalse(arg.containsKey("missing"));
	}

	@Test
	public void fromJson() throws Exception {
		check(C2SModule.gson.fromJson(JSON, C2SModuleArgument.class));
		check(new C2SModuleArgument(new JSONObject(JSON)));
		check(new C2SModuleArgument(JSON));
	}

	@Test
	public void toJsonAndBack() throws Exception {
		C2SModuleArgument arg = new C2SModuleArgument(JSON);
		check(new C2SModuleArgument(arg.toJSONObject()));
		check(new C2SModuleArgument(arg.toString()));

		C2SModuleArgument built = new C2SModuleArgument();
		// put accepts an int[] and a List, which toJSONObject writes as JSON arrays. putData takes
		// an org.json object directly.
		built.put("ints", new int[] {1, 2});
		built.put("list", java.util.Arrays.asList("a", arg));
		built.putData("json", new JSONObject("{\"z\":1}"));
		JSONObject json = built.toJSONObject();
		assertEquals(2, json.getJSONArray("ints").getInt(1));
		// The C2SModuleArgument inside the list is written as a nested JSON object that keeps its
		// own keys.
		assertEquals(7, json.getJSONArray("list").getJSONObject(1).getInt("i"));
		assertEquals(1, json.getJSONObject("json").getInt("z"));
		built.remove("json");
		assertFalse(built.toJSONObject().has("json"));
	}
}
