/*
 * Turns a JSON number, read as milliseconds since the Unix epoch, into a java.util.Date; for
 * example, 1000 becomes one second after the epoch.
 */
package com.miroro.platform.services.scm.framework.rest;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonDateDeserializer implements JsonDeserializer<Date> {
	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return new Date(json.getAsLong());
	}
}
