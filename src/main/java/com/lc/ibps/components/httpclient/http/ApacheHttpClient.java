/*
 * Sends HTTP GET and POST requests through one shared pooled Apache client, with at most 200
 * connections in total and 100 per route. Public methods build the request and append params as a
 * query string. They then go through execute, which sets per-request timeouts and headers and
 * wraps any failure in a BaseException. executeString reads the body as UTF-8 and then releases
 * the connection. executeHttpsPostResponse instead hands the open response to its caller, who must
 * consume or close it.
 */
package com.lc.ibps.components.httpclient.http;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient {

	/**
	 * useSystemProperties lets JVM proxy and TLS system properties apply to this client.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setMaxConnTotal(200).setMaxConnPerRoute(100).useSystemProperties().build();

	public static class HeaderBuilder {

		private final List<Header> headers = new ArrayList<>();

		public static HeaderBuilder create() {
			return new HeaderBuilder();
		}

		/**
		 * Adds one header and returns the builder for chaining; repeated names stay as separate
		 * headers.
		 */
		public HeaderBuilder a(String name, String value) {
			headers.add(new BasicHeader(name, value));
			return this;
		}

		public Header[] build() {
			return headers.toArray(new Header[0]);
		}
	}

	// params 作为查询串, 返回响应体
	public static String executeHttpsGet(String url, Integer connectTimeout, Integer socketTimeout,
			Map<String, String> params, Header[] headers) {
		HttpGet get = new HttpGet(withQuery(url, params));
		return executeString(get, connectTimeout, socketTimeout, headers);
	}

	// 返回未读取的响应, 由调用方读取(流式); file 为空时 data 以 JSON 提交, 否则以 multipart 提交
	public static HttpResponse executeHttpsPostResponse(String url, Map<String, String> params, String contentType,
			String charset, Map data, File file, Integer connectTimeout, Integer socketTimeout, Header[] headers) {
		HttpPost post = new HttpPost(withQuery(url, params));
		// With no file, data becomes a JSON body; null contentType and charset default to
		// application/json and UTF-8.
		if (file == null) {
			post.setEntity(new StringEntity(JacksonUtil.toJsonString(data), ContentType.create(
					contentType == null ? "application/json" : contentType, charset == null ? "UTF-8" : charset)));
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
			if (data != null) {
				for (Object key : data.keySet()) {
					// Each data entry becomes a UTF-8 text part; String.valueOf turns a null value
					// into the text "null".
					builder.addTextBody(key.toString(), String.valueOf(data.get(key)), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
				}
			}
			// The file part is always named "file" and carries a binary content type.
			builder.addBinaryBody("file", file);
			post.setEntity(builder.build());
		}
		return execute(post, connectTimeout, socketTimeout, headers);
	}

	// params 以 JSON 提交, 不论状态码都返回响应体
	public static String doPost(String url, Header[] headers, Map<String, Object> params) {
		HttpPost post = new HttpPost(url);
		// No timeouts are passed, so this request leaves the connect and socket timeouts unset.
		post.setEntity(new StringEntity(JacksonUtil.toJsonString(params), ContentType.APPLICATION_JSON));
		return executeString(post, null, null, headers);
	}

	private static String withQuery(String url, Map<String, String> params) {
		// Null or empty params return the url unchanged.
		if (BeanUtils.isEmpty(params)) {
			return url;
		}
		try {
			URIBuilder builder = new URIBuilder(url);
			// Parameters are URL-encoded and appended, and any query already in the url is kept.
			params.forEach(builder::addParameter);
			return builder.build().toString();
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}

	private static String executeString(HttpRequestBase request, Integer connectTimeout, Integer socketTimeout, Header[] headers) {
		try {
			// The body is read whatever the status, so a 401 reply comes back as an ordinary
			// string.
			return EntityUtils.toString(execute(request, connectTimeout, socketTimeout, headers).getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e.getMessage());
		} finally {
			// Runs on both success and failure, returning the connection to the pool.
			request.releaseConnection();
		}
	}

	private static HttpResponse execute(HttpRequestBase request, Integer connectTimeout, Integer socketTimeout, Header[] headers) {
		RequestConfig.Builder config = RequestConfig.custom();
		if (connectTimeout != null) {
			// connectTimeout also bounds the wait for a pooled connection.
			config.setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectTimeout);
		}
		if (socketTimeout != null) {
			config.setSocketTimeout(socketTimeout);
		}
		request.setConfig(config.build());
		if (headers != null) {
			// setHeaders replaces any headers already on the request.
			request.setHeaders(headers);
		}
		try {
			return CLIENT.execute(request);
		} catch (Exception e) {
			// Network errors such as a refused connection become a BaseException with no state.
			throw new BaseException(e.getMessage());
		}
	}
}
