/*
 * Holds an insertion-ordered map from string keys to values and converts it to and from JSON.
 * Input from Gson trees and input from org.json objects go through parallel converters that agree
 * on value types, and numbers are narrowed by normalizeNumber. Output builds a Gson tree
 * recursively, and toJSONObject reparses that text with org.json.
 */
package com.daldavel.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value argument passed between the game and the modules. Values read from JSON are String,
 * Boolean, Integer (Long or Double when the number does not fit), Object[] for arrays and
 * C2SModuleArgument for objects; a JSON null is kept as a key holding null.
 */
public class C2SModuleArgument {

	/**
	 * Insertion order is kept, so toString writes keys in the order they were read or put.
	 */
	private final Map<String, Object> data = new LinkedHashMap<String, Object>();

	public C2SModuleArgument() {
	}

	public C2SModuleArgument(String json) {
		// Malformed text throws from the parser, and valid JSON that is not an object throws from
		// getAsJsonObject.
		readJson(JsonParser.parseString(json).getAsJsonObject());
	}

	public C2SModuleArgument(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A JSON null arrives here as JSONObject.NULL, and fromOrgJson turns it into a Java
			// null.
			data.put(key, fromOrgJson(json.get(key)));
		}
	}

	/**
	 * Shallow copy: nested values are shared with the source.
	 */
	public C2SModuleArgument(C2SModuleArgument copy) {
		data.putAll(copy.data);
	}

	static C2SModuleArgument fromJsonElement(JsonObject json) {
		C2SModuleArgument arg = new C2SModuleArgument();
		arg.readJson(json);
		return arg;
	}

	private void readJson(JsonObject json) {
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			data.put(entry.getKey(), fromGson(entry.getValue()));
		}
	}

	private static Object fromGson(JsonElement element) {
		if (element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			return fromJsonElement(element.getAsJsonObject());
		}
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			// Arrays become Object[] recursively, so a nested array is an Object[] inside an
			// Object[].
			Object[] values = new Object[array.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromGson(array.get(i));
			}
			return values;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			// getAsString gives the number's text as written, so normalizeNumber sees, for
			// example, "10" or "10.0" and can tell the two apart.
			return normalizeNumber(primitive.getAsString());
		}
		return primitive.getAsString();
	}

	private static Object fromOrgJson(Object value) throws JSONException {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return new C2SModuleArgument((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromOrgJson(array.get(i));
			}
			return values;
		}
		// Integer passes through unchanged. Long and Double go through their text, so Long 5
		// becomes Integer 5, while Double 5.0 prints as "5.0" and stays a Double.
		if (value instanceof Number && !(value instanceof Integer)) {
			return normalizeNumber(value.toString());
		}
		return value;
	}

	/**
	 * Integral text becomes Integer, or Long when too large; anything else Double.
	 */
	private static Number normalizeNumber(String text) {
		BigDecimal decimal = new BigDecimal(text);
		// Only plain digits count as integral, so "1e3" and "2.0" both become Double, as 1000.0
		// and 2.0.
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
			BigInteger integer = decimal.toBigInteger();
			// bitLength leaves out the sign, so below 32 means the int range: 2147483647 gives an
			// Integer, 2147483648 gives a Long, and a value needing 64 or more bits falls through
			// to Double.
			if (integer.bitLength() < 32) {
				return integer.intValue();
			}
			if (integer.bitLength() < 64) {
				return integer.longValue();
			}
		}
		return decimal.doubleValue();
	}

	public void put(String key, Object value) {
		data.put(key, value);
	}

	public void putData(String key, Object value) {
		// Does the same as put. Values are stored as given, with no conversion, so toGson decides
		// later how each one is written.
		data.put(key, value);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public Object getObject(String key) {
		// Does the same as get.
		return data.get(key);
	}

	/**
	 * Null when missing or not text.
	 */
	public String getString(String key) {
		Object value = data.get(key);
		return (value instanceof String) ? (String) value : null;
	}

	/**
	 * False when missing or not a boolean.
	 */
	public boolean getBoolean(String key) {
		Object value = data.get(key);
		return (value instanceof Boolean) && (Boolean) value;
	}

	/**
	 * 0 when missing or not a number.
	 */
	public int getInteger(String key) {
		Object value = data.get(key);
		// Any Number is narrowed by intValue, so a Double 2.9 reads as 2 and a Long above the int
		// range wraps.
		return (value instanceof Number) ? ((Number) value).intValue() : 0;
	}

	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	public void remove(String key) {
		data.remove(key);
	}

	/**
	 * Null when a value can't be written as JSON.
	 */
	public JSONObject toJSONObject() {
		try {
			// The result is built from the JSON text, so it holds only org.json types, never a
			// C2SModuleArgument or an Object[].
			return new JSONObject(toString());
		} catch (JSONException e) {
			return null;
		}
	}

	private JsonObject toJsonTree() {
		JsonObject json = new JsonObject();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			json.add(entry.getKey(), toGson(entry.getValue()));
		}
		return json;
	}

	private static JsonElement toGson(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof C2SModuleArgument) {
			// Nested arguments recurse, so any depth becomes nested JSON objects.
			return ((C2SModuleArgument) value).toJsonTree();
		}
		if (value instanceof String) {
			return new JsonPrimitive((String) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof JSONObject || value instanceof JSONArray) {
			// org.json values are reparsed from their text, so they come out as Gson trees.
			return JsonParser.parseString(value.toString());
		}
		if (value instanceof Collection) {
			JsonArray array = new JsonArray();
			for (Object item : (Collection<?>) value) {
				array.add(toGson(item));
			}
			return array;
		}
		if (value.getClass().isArray()) {
			// Any array type, primitive arrays included, is read through reflection; for example,
			// int[]{1,2} becomes [1,2].
			JsonArray array = new JsonArray();
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				array.add(toGson(Array.get(value, i)));
			}
			return array;
		}
		// Any other object is written as its String.valueOf text, as a JSON string.
		return new JsonPrimitive(String.valueOf(value));
	}

	/**
	 * The argument as JSON text.
	 */
	@Override
	public String toString() {
		return toJsonTree().toString();
	}
}
