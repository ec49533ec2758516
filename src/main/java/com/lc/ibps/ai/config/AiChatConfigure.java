/*
 * Holds the settings bound from properties under the ai.chat prefix. These are the upstream base
 * URL, the API key, the model, a timeout in milliseconds and whether the upstream is Dify or an
 * OpenAI-compatible endpoint.
 */
package com.lc.ibps.ai.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "ai.chat")
public class AiChatConfigure {

	private String baseUrl;
	private String apiKey;
	private String model;
	// 毫秒
	private Integer timeout;
	// true: Dify, false: OpenAI 兼容接口
	private Boolean dify = false;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns the wrapper type; it starts as false, so it is null only if setDify is given null.
	 */
	public Boolean isDify() {
		return dify;
	}

	public void setDify(Boolean dify) {
		this.dify = dify;
	}
}
