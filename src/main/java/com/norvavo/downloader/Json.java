package com.norvavo.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Small JSON reader over Gson. Parsed values are Map, List, String, Number (Long when integral),
 * Boolean or null; the as* helpers never return null containers, so results can be dereferenced
 * without checks.
 */
final class Json {
	private static final Gson GSON = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.create();

	private Json() {
	}

	static Object parse(String text) {
		return GSON.fromJson(text, Object.class);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asObject(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	static List<Object> asList(Object value) {
		return value instanceof List ? (List<Object>) value : Collections.emptyList();
	}

	/**
	 * Numbers are given as text, since ids may arrive as JSON numbers.
	 */
	static String asString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	static int asInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
