/*
 * Checks /openapi/getDifyToken against a local fake login endpoint. Each call first empties
 * ibps_sys_vars and then inserts at most one variable, with alias dify. Its value is JSON holding
 * baseUrl, loginUri, email, password and language. The fake accepts only the password pw and
 * replies with a token; any other password gets a 401 with a fail result.
 */
package com.lc.ibps.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:test")
class OpenapiProviderTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	private HttpServer login;
	private String posted;

	@BeforeEach
	void startLogin() throws Exception {
		login = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		login.createContext("/console/api/login", ex -> {
			// Keeps the last posted body so tests can inspect what was sent.
			posted = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
			boolean ok = posted.contains("\"password\":\"pw\"");
			byte[] reply = (ok ? "{\"result\":\"success\",\"data\":{\"access_token\":\"tok\"}}" : "{\"result\":\"fail\"}").getBytes();
			ex.sendResponseHeaders(ok ? 200 : 401, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		login.start();
	}

	@AfterEach
	void stopLogin() {
		login.stop(0);
	}

	private Map<?, ?> tokenWith(String type, String value) {
		jdbcTemplate.update("DELETE FROM ibps_sys_vars");
		// A null type leaves the table empty, to test a missing variable.
		if (type != null) {
			jdbcTemplate.update("INSERT INTO ibps_sys_vars (id, name, alias, type, value_) VALUES ('1', 'Dify', 'dify', ?, ?)", type, value);
		}
		return rest.getForObject("/openapi/getDifyToken", Map.class);
	}

	private String value(String password) {
		return "{\"baseUrl\":\"http://localhost:" + login.getAddress().getPort()
				+ "\",\"loginUri\":\"/console/api/login\",\"email\":\"a@b.c\",\"password\":\"" + password + "\",\"language\":\"zh-Hans\"}";
	}

	@Test
	void logsInWithTheVariable() {
		Map<?, ?> data = (Map<?, ?>) tokenWith("URL", value("pw")).get("data");
		// The token and the variable's baseUrl come back in data, and email and language must be
		// forwarded in the login body.
		assertEquals("tok", data.get("access_token"));
		assertEquals("http://localhost:" + login.getAddress().getPort(), data.get("baseUrl"));
		assertTrue(posted.contains("\"email\":\"a@b.c\"") && posted.contains("\"language\":\"zh-Hans\""), posted);
	}

	@Test
	void failures() {
		Map<?, ?> missing = tokenWith(null, null);
		// With no variable, the cause must name the alias.
		assertEquals(StateEnum.ERROR_SYSTEM_VARS_NULL.getCode(), missing.get("state"));
		assertTrue(missing.get("cause").toString().contains("dify"));

		// Lower-case "url" below gets past this check, so the type match is expected to ignore
		// case.
		assertEquals(StateEnum.ERROR_SYSTEM_VARS_NOT_URL.getCode(), tokenWith("text", value("pw")).get("state"));

		// A value without baseUrl fails validation, and the cause names the missing field.
		Map<?, ?> invalid = tokenWith("url", "{\"loginUri\":\"/console/api/login\"}");
		assertEquals(StateEnum.ERROR_SYSTEM_VARS.getCode(), invalid.get("state"));
		assertTrue(invalid.get("cause").toString().contains("baseUrl"), invalid.toString());

		// A refused login must put the upstream's fail result in the cause.
		Map<?, ?> refused = tokenWith("url", value("wrong"));
		assertEquals(StateEnum.ERROR_SYSTEM_VARS.getCode(), refused.get("state"));
		assertTrue(refused.get("cause").toString().contains("fail"));
	}
}
