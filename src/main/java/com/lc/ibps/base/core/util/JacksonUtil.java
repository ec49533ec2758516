/*
 * Wraps one shared Jackson ObjectMapper for serialising, parsing and JSON Schema checks. Write,
 * parse and validation failures become a BaseException without a state; isJson is the exception
 * and returns false instead of throwing.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;

public class JacksonUtil {

	/**
	 * An ObjectMapper is thread-safe once configured, so one static instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}

	public static boolean isJson(String json) {
		if (StringUtil.isEmpty(json)) {
			return false;
		}
		try {
			// Only objects and arrays count as JSON; a scalar such as 42 parses but gives false.
			return MAPPER.readTree(json).isContainerNode();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isNotJson(String json) {
		return !isJson(json);
	}

	public static Map<String, Object> toMap(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}

	// 按类路径下的 JSON schema 校验, 不通过时抛出带校验信息的异常
	public static void validateJsonByFilePath(String filePath, String json) {
		Set<ValidationMessage> messages;
		// The schema is read from the classpath and closed by try-with-resources; a missing file
		// or unparsable json lands in the catch.
		try (InputStream in = new ClassPathResource(filePath).getInputStream()) {
			JsonNode node = MAPPER.readTree(json);
			// The schema is interpreted as JSON Schema draft 7.
			messages = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7).getSchema(in).validate(node);
		} catch (Exception e) {
			throw new BaseException("JSON校验失败: " + e.getMessage());
		}
		// This check sits outside the try, so its exception is not caught and prefixed a second
		// time.
		if (!messages.isEmpty()) {
			throw new BaseException("JSON校验失败: " + messages);
		}
	}
}
