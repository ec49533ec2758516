/*
 * Starts a local HttpServer before each test as a fake AI upstream, points the shared
 * AiChatConfigure bean at it and calls the /ai/chat endpoints over HTTP. The fake records the
 * Authorization header, path and body of every request, and replies according to the path. It
 * sends OpenAI-style chunks for /chat/completions and Dify message events plus a ping for
 * /chat-messages. /parameters gets a JSON object, and any other path, such as /files/upload, gets
 * a flag saying whether the body held the uploaded bytes.
 */
package com.lc.ibps.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.ai.config.AiChatConfigure;
import com.lc.ibps.api.base.constants.StateEnum;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StreamUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:test")
class AiChatProviderTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private AiChatConfigure config;
	private HttpServer upstream;
	// 假上游收到的请求: 认证头 路径 请求体
	private final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startUpstream() throws Exception {
		// Port 0 picks a free port, which is read back to build the base URL.
		upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		upstream.createContext("/", ex -> {
			String body = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			// A request without an Authorization header is recorded as the text null.
			received.add(ex.getRequestHeaders().getFirst("Authorization") + " " + path + " " + body);
			String reply = path.equals("/chat/completions")
					? "data: {\"choices\":[{\"delta\":{\"content\":\"中文\"}}]}\n\ndata: {\"choices\":[{\"delta\":{\"content\":\"B\"}}]}\n\ndata: [DONE]\n\n"
					: path.equals("/chat-messages")
					? "data: {\"event\":\"message\",\"answer\":\"> think\\n> \"}\n\nevent: ping\n\ndata: {\"event\":\"message\",\"answer\":\"\\n\\n\\n\\nok\"}\n\n"
					: path.equals("/parameters") ? "{\"opening_statement\":\"hi\"}"
					: "{\"hasFile\":" + body.contains("file-content") + "}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		upstream.start();
		// The config bean is shared by the Spring context, so each test overwrites these values
		// before calling.
		config.setBaseUrl("http://localhost:" + upstream.getAddress().getPort());
		config.setApiKey("conf-key");
		config.setModel("m1");
	}

	@AfterEach
	void stopUpstream() {
		upstream.stop(0);
	}

	private String chat(Map<String, Object> body) {
		return rest.postForObject("/ai/chat/completions", body, String.class);
	}

	/**
	 * Counts literal occurrences: brackets are escaped for the regex, and limit -1 keeps trailing
	 * empties, so "x[DONE]" splits into 2 parts and gives 1.
	 */
	private static int count(String text, String part) {
		return text.split(part.replace("[", "\\[").replace("]", "\\]"), -1).length - 1;
	}

	@Test
	void openAiChatForwardsChunks() {
		config.setDify(false);
		Map<String, Object> body = new HashMap<>();
		body.put("messages", "hi");
		String sse = chat(body);
		// Both chunks must arrive in upstream order with the UTF-8 text intact.
		assertTrue(sse.indexOf("\"中文\"") < sse.indexOf("\"B\"") && sse.contains("\"中文\""), sse);
		assertEquals(1, count(sse, "[DONE]"));
		String sent = received.get(0);
		// The upstream call must carry the configured key and model and request streaming.
		assertTrue(sent.startsWith("Bearer conf-key /chat/completions") && sent.contains("\"model\":\"m1\"") && sent.contains("\"stream\":true"), sent);
		Map<?, ?> params = rest.getForObject("/ai/chat/parameters", Map.class);
		assertEquals(StateEnum.SUCCESS.getCode(), params.get("state"));
		// In OpenAI mode, parameters succeeds with no data.
		assertEquals(null, params.get("data"));
	}

	@Test
	void openAiChatReleasesUpstreamConnection() throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		// 上游发完 [DONE] 后保持连接, 直到对端关闭
		upstream.createContext("/held/chat/completions", ex -> {
			// Length 0 selects chunked mode, so the reply never ends by itself; a write fails only
			// after the peer closes, which counts the latch down.
			ex.sendResponseHeaders(200, 0);
			try {
				while (true) {
					ex.getResponseBody().write("data: [DONE]\n\n".getBytes());
					ex.getResponseBody().flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				closed.countDown();
			}
		});
		config.setBaseUrl(config.getBaseUrl() + "/held");
		config.setDify(false);
		chat(new HashMap<>());
		// The test passes only if the service closes the upstream connection within five seconds
		// of the first [DONE].
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	void difyChatSplitsReasoningAndContent() {
		config.setDify(true);
		Map<String, Object> body = new HashMap<>();
		body.put("query", "hi");
		body.put("agentKey", "agent-1");
		String sse = chat(body);
		// Quoted "> " lines must come out as reasoning_content before the remaining answer, which
		// comes out as content.
		assertTrue(sse.indexOf("\"reasoning_content\":\" think\\n\"") < sse.indexOf("\"content\":\"\\n\\n\\n\\nok\""), sse);
		assertTrue(sse.contains("\"content\":\"\\n\\n\\n\\nok\""), sse);
		// Upstream answer fields and ping events must not reach the client.
		assertFalse(sse.contains("answer") || sse.contains("ping"), sse);
		assertEquals(1, count(sse, "[DONE]"));
		String sent = received.get(0);
		// In Dify mode the request's agentKey is sent as the bearer token.
		assertTrue(sent.startsWith("Bearer agent-1 /chat-messages") && sent.contains("\"response_mode\":\"streaming\""), sent);
	}

	@Test
	void difyParametersAndUpload() {
		config.setDify(true);
		Map<?, ?> params = rest.getForObject("/ai/chat/parameters?agentKey=agent-2", Map.class);
		assertEquals("hi", ((Map<?, ?>) params.get("data")).get("opening_statement"));
		// Parameters use the agentKey from the query as the token and return the upstream JSON as
		// data.
		assertTrue(received.get(0).startsWith("Bearer agent-2 /parameters"));

		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", new ByteArrayResource("file-content".getBytes()) {
			@Override
			public String getFilename() {
				return "a.txt";
			}
		});
		Map<?, ?> upload = rest.postForObject("/ai/chat/upload", form, Map.class);
		assertEquals(true, ((Map<?, ?>) upload.get("data")).get("hasFile"));
		// Uploads use the configured key rather than an agent key.
		assertTrue(received.get(1).startsWith("Bearer conf-key /files/upload"));
	}

	@Test
	void unreachableUpstreamEndsInError() {
		// Port 1 is expected to refuse connections.
		config.setBaseUrl("http://localhost:1");
		config.setDify(true);
		Map<?, ?> params = rest.getForObject("/ai/chat/parameters", Map.class);
		// A failed parameters call reports state 500 in the envelope, while completions fails with
		// a 5xx HTTP status.
		assertEquals(StateEnum.ERROR.getCode(), params.get("state"));
		Map<String, Object> body = new HashMap<>();
		body.put("query", "hi");
		assertTrue(rest.postForEntity("/ai/chat/completions", body, String.class).getStatusCode().is5xxServerError());
	}
}
