/*
 * Gson adapter registered on C2SModule.gson; it lets text parsed as C2SModuleArgument go through
 * fromJsonElement.
 */
package com.daldavel.module;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Lets Gson build a C2SModuleArgument: JSON objects become C2SModuleArgument, arrays Object[],
 * numbers Integer, Long or Double, as the value fits.
 */
public class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument> {

	@Override
	public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A top-level array or primitive fails here, and the Sns string entries turn that failure
		// into InvalidJsonFormat.
		if (!json.isJsonObject()) {
			throw new JsonParseException("not a JSON object: " + json);
		}
		return C2SModuleArgument.fromJsonElement(json.getAsJsonObject());
	}
}
