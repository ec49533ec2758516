/*
 * Relays chat requests to an upstream AI service and returns the replies as server-sent events. A
 * configuration flag picks the protocol: a Dify-style API or an OpenAI-style one. completions
 * sends the request on the caller's thread, then a new thread reads the upstream body line by
 * line. handleEventData reshapes each line, and the thread forwards it until "[DONE]" or end of
 * stream. parameters and upload call upstream only in Dify mode and otherwise return a result with
 * no data. Request logging routes the key and Authorization header through the masking helpers.
 */
package com.lc.ibps.ai.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.ai.IAiChatService;
import com.lc.ibps.ai.config.AiChatConfigure;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.entity.SseEmitterUTF8;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Api(tags = { "ai聊天" }, value = "ai聊天")
@Service
public class AiChatProvider extends GenericProvider implements IAiChatService {

	protected final static Logger LOGGER = LoggerFactory.getLogger(AiChatProvider.class);

	private AiChatConfigure aiChatConfigure;
	private static final String COMPLETIONS_URL_OPENAI = "/chat/completions";
	private static final String COMPLETIONS_URL_DIFY = "/chat-messages";

	private static final String PARAMETERS_URL = "/parameters";
	private static final String UPLOAD_URL = "/files/upload";

	private static final String AUTH_HEADER_NAME = "Authorization";
	private static final String AUTH_HEADER_VALUE_PRE = "Bearer ";

	private static final String ACCEPT_HEADER_NAME = "Accept";
	private static final String ACCEPT_HEADER_VALUE = "text/event-stream";


	private static final String MODEL_PARAM_NAME = "model";
	private static final String STREAM_PARAM_NAME = "stream";

	private static final String STREAM_PARAM_NAME_DIFY = "response_mode";
	private static final String STREAM_PARAM_VALUE_DIFY = "streaming";

	private static final String MASKED_VALUE = "******";

	// Per-thread phase flag for Dify answers: true sends answer text to "content", false to
	// "reasoning_content". Being a ThreadLocal, each streaming thread keeps its own value across
	// all lines of its stream.
	private final ThreadLocal<Boolean> thinkingEnd = new ThreadLocal<>();

	@Autowired
	public void setAiChatConfigure(AiChatConfigure aiChatConfigure) {
		this.aiChatConfigure = aiChatConfigure;
	}

	@Override
	public SseEmitter completions(
			@ApiParam(name = "data", value = "传入参数"
					, required = true) @RequestBody(required = true) Map data) {
		SseEmitterUTF8 emitter = new SseEmitterUTF8(0L);
		// Both timeout and error callbacks end the emitter with an error, so the client's event
		// stream is closed either way.
		emitter.onTimeout(() -> {
			emitter.completeWithError(new RuntimeException("time out"));
		});
		emitter.onError(emitter::completeWithError);

		try {
			// Captured on the request thread and bound again on the reading thread, so code
			// running there sees the same request.
			HttpServletRequest request = RequestContext.getHttpServletRequest();
			// The upstream call is made before the thread starts, so connection or request
			// failures reach the outer catch below rather than the streaming thread.
			HttpResponse response = executePostRequest(data, null, null);

			// One thread per call does the blocking reads, letting the method return the emitter
			// at once.
			new Thread(() -> {
				// Casting to Closeable lets try-with-resources close the upstream response when
				// reading ends or fails.
				try (Closeable upstream = (Closeable) response) {
					RequestContext.setHttpServletRequest(request);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));

					// Every stream starts in the "content" phase until a Dify answer starting with
					// "> " switches it.
					thinkingEnd.set(true);

					String line;
					while ((line = reader.readLine()) != null) {
						// Blank lines and lines the Dify handler rejects come back empty and are
						// skipped; an upstream "[DONE]" stops reading without being forwarded.
						String eventData = handleEventData(line);
						if (StringUtil.isEmpty(eventData)) {
							continue;
						}
						if (eventData.equals("[DONE]")) {
							break;
						}
						emitter.send(SseEmitter.event().data(eventData));
					}

					// The marker is sent once here whether upstream ended with "[DONE]" or just
					// closed, so the client sees exactly one.
					emitter.send(SseEmitter.event().data("[DONE]"));

					thinkingEnd.remove();
					emitter.complete();
				} catch (Exception e) {
					thinkingEnd.remove();
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error(e.getMessage(), e);
					}
					emitter.completeWithError(e);
				}
			}).start();
		} catch (Exception e) {
			// Reached only when building or sending the upstream request fails; the emitter is
			// still returned, already completed with the error.
			thinkingEnd.remove();
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(e.getMessage(), e);
			}
			emitter.completeWithError(e);
		}

		return emitter;
	}

	// The timeout argument, when not empty, replaces the configured timeout. An "agentKey" entry
	// in paramMap replaces the configured API key in the bearer header, and the same map, agentKey
	// included, is handed to the GET call.
	private String executeGetRequest(String url, Integer timeout, Map<String, String> paramMap) {
		url = aiChatConfigure.getBaseUrl() + url;
		Integer timeoutConfig = aiChatConfigure.getTimeout();
		if (BeanUtils.isNotEmpty(timeout)) {
			timeoutConfig = timeout;
		}

		String apiKey = paramMap.getOrDefault("agentKey",aiChatConfigure.getApiKey()).toString();
		Header[] headers = ApacheHttpClient.HeaderBuilder.create().a(AUTH_HEADER_NAME, AUTH_HEADER_VALUE_PRE + apiKey).build();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("ai chat url :{}", url);
			LOGGER.info("ai chat timeout :{}", timeoutConfig);
			LOGGER.info("ai chat body :{}", JacksonUtil.toJsonString(maskBody(paramMap)));
			LOGGER.info("ai chat headers :{}", maskHeaders(headers));
		}

		return ApacheHttpClient.executeHttpsGet(url, timeoutConfig, timeoutConfig, paramMap, headers);
	}

	private HttpResponse executePostRequest(Map data, File file, Integer timeout) {
		Boolean isDify = aiChatConfigure.isDify();
		// Only the path differs by mode; everything else is decided in the overload below.
		String url = isDify ? COMPLETIONS_URL_DIFY : COMPLETIONS_URL_OPENAI;
		return executePostRequest(url, data, file, timeout);
	}

	// Mutates the caller's map in place. In OpenAI mode {"messages":[...]} becomes
	// {"messages":[...],"model":<configured model>,"stream":true}; in Dify mode it only gains
	// response_mode=streaming. Any agentKey stays in the body and also becomes the bearer token.
	private HttpResponse executePostRequest(String url, Map data, File file, Integer timeout) {
		url = aiChatConfigure.getBaseUrl() + url;
		Boolean isDify = aiChatConfigure.isDify();
		if (isDify) {
			data.put(STREAM_PARAM_NAME_DIFY, STREAM_PARAM_VALUE_DIFY);
		} else {
			data.put(MODEL_PARAM_NAME, aiChatConfigure.getModel());
			data.put(STREAM_PARAM_NAME, true);
		}

		String apiKey = data.getOrDefault("agentKey",aiChatConfigure.getApiKey()).toString();
		Header[] headers = ApacheHttpClient.HeaderBuilder.create()
				.a(AUTH_HEADER_NAME, AUTH_HEADER_VALUE_PRE + apiKey)
				.a(ACCEPT_HEADER_NAME, ACCEPT_HEADER_VALUE)
				.build();

		Integer timeoutConfig = aiChatConfigure.getTimeout();
		if (BeanUtils.isNotEmpty(timeout)) {
			timeoutConfig = timeout;
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("ai chat url :{}", url);
			LOGGER.info("ai chat timeout :{}", timeoutConfig);
			LOGGER.info("ai chat body :{}", JacksonUtil.toJsonString(maskBody(data)));
			LOGGER.info("ai chat headers :{}", maskHeaders(headers));
		}

		// Returns the raw response; the caller must read and close it, as completions and upload
		// do.
		return ApacheHttpClient.executeHttpsPostResponse(url, null, null, null, data, file, timeoutConfig, timeoutConfig, headers);
	}

	// 日志输出时隐藏密钥
	private static Object maskBody(Map data) {
		// A map without agentKey is logged as-is. Otherwise a shallow copy is masked, so the map
		// actually sent keeps the real key.
		if (data == null || !data.containsKey("agentKey")) {
			return data;
		}
		Map copy = Maps.newHashMap(data);
		copy.put("agentKey", MASKED_VALUE);
		return copy;
	}

	// 日志输出时隐藏认证头
	private static String maskHeaders(Header[] headers) {
		if (headers == null) {
			return "";
		}
		// Produces e.g. "Authorization: ******; Accept: text/event-stream; ", matching the header
		// name case-insensitively.
		StringBuilder sb = new StringBuilder();
		for (Header header : headers) {
			sb.append(header.getName()).append(": ")
					.append(AUTH_HEADER_NAME.equalsIgnoreCase(header.getName()) ? MASKED_VALUE : header.getValue())
					.append("; ");
		}
		return sb.toString();
	}

	private String handleEventData(String data) {
		if (StringUtil.isEmpty(data)) {
			return "";
		}

		Boolean isDify = aiChatConfigure.isDify();
		return isDify ? this.handleEventDataDify(data) : this.handleEventDataOpenAi(data);

	}

	private String handleEventDataOpenAi(String data) {
		if (StringUtil.isEmpty(data)) {
			return "";
		}

		// Removes the leading "data:" and trims, e.g. "data: {\"a\":1}" becomes "{\"a\":1}".
		// Lines without the prefix pass through trimmed.
		return data.replaceFirst("^data:", "").trim();
	}

	private String handleEventDataDify(String data) {
		// Lines that are not JSON, or parse to an empty map, return "" and are skipped by the
		// caller; JSON without an "event" field is passed through unchanged.
		String json = data.replaceFirst("^data:", "").trim();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("handleEventDataDify json :{}", json);
		}

		if (JacksonUtil.isNotJson(json)) {
			return "";
		}

		Map<String, Object> map = JacksonUtil.toMap(json);
		if (BeanUtils.isEmpty(map)) {
			return "";
		}

		String event = MapUtil.getString(map, "event");
		if (StringUtil.isEmpty(event)) {
			return json;
		}

		String answer = MapUtil.getString(map, "answer");
		// Chunks without an answer are re-serialized with their fields untouched.
		if (StringUtil.isNotEmpty(answer)) {

            //阶段切换标记
            if (answer.startsWith("\n\n\n\n")) {
                    thinkingEnd.set(true);
            }else if (answer.startsWith("> ")) {
                    answer = answer.substring(1);
                    thinkingEnd.set(false);
            }

			//移除结尾的"> "字符
			if (answer.endsWith("\n> ")) {
				// Drops the last two characters, so "abc\n> " becomes "abc\n".
				answer = answer.substring(0, answer.length() - 2);
			}

			// The answer moves under the phase's key, and the other fields such as "event" are
			// kept.
			map.put(thinkingEnd.get() ? "content" : "reasoning_content", answer);
			map.remove("answer");
		}

		return JacksonUtil.toJsonString(map);
	}

	@Override
	public APIResult<Map> parameters(@RequestParam(name = "agentKey",required = false) String agentKey) {
		APIResult<Map> result = new APIResult<>();

		String data;
		try {
			// Outside Dify mode no request is made and the result carries no data.
			if (aiChatConfigure.isDify()) {
				Map<String, String> map = Maps.newHashMap();
				// Without an agentKey, executeGetRequest falls back to the configured API key.
				if (StringUtil.isNotEmpty(agentKey)) {
					map.put("agentKey", agentKey);
				}
				data = executeGetRequest(PARAMETERS_URL, null,map);

				// An empty upstream body leaves the result's data unset rather than failing.
				if (StringUtil.isNotEmpty(data)) {
					result.setData(JacksonUtil.toMap(data));
				}
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(), StateEnum.ERROR.getText(), e);
		}

		return result;
	}

	@Override
	public APIResult<Map> upload(@RequestPart(name = "file", required = true) MultipartFile file) {
		APIResult<Map> result = new APIResult<>();

		File tempFile = null;

		try {
			if (aiChatConfigure.isDify()) {
				// The temp file keeps the original suffix, e.g. "report.pdf" gives ".pdf"; a name
				// without a dot passes null, which File.createTempFile turns into ".tmp".
				int suffixIndex = file.getOriginalFilename().lastIndexOf(".");
				String fileSuffix = suffixIndex >= 0 ? file.getOriginalFilename().substring(suffixIndex) : null;
				tempFile = File.createTempFile("temp", fileSuffix);
				file.transferTo(tempFile);

				// Reuses the streaming POST helper with an empty map, which in Dify mode gains
				// response_mode=streaming and an event-stream Accept header before the file is
				// sent.
				HttpResponse response = executePostRequest(UPLOAD_URL, Maps.newHashMap(), tempFile, null);

				String entity = EntityUtils.toString(response.getEntity(), "UTF-8");

				result.setData(JacksonUtil.toMap(entity));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
			return result;
		} finally {
			// Runs on success and on failure, so the temp copy never outlives the call.
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		return result;
	}
}
