package com.taldario.framework.json;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JsonHelper<T> {
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public T fromJsonByJskonType(String json, TypeReference<T> type) throws Exception {
		return mapper.<T> readValue(json, type);
	}

	/** The value under key, e.g. a String[]. */
	public String[] fromJsonByString(String json, String key) throws Exception {
		JsonNode node = mapper.readTree(json).get(key);
		return node == null ? null : mapper.readValue(node, String[].class);
	}
}
