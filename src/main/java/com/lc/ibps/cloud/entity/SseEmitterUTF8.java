/*
 * Server-sent-event emitter that puts a UTF-8 charset on the text/event-stream content type.
 * Without it, non-ASCII chunks such as Chinese text could be decoded wrongly by clients.
 */
package com.lc.ibps.cloud.entity;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class SseEmitterUTF8 extends SseEmitter {

	public SseEmitterUTF8(Long timeout) {
		super(timeout);
	}

	@Override
	protected void extendResponse(ServerHttpResponse outputMessage) {
		outputMessage.getHeaders().setContentType(new MediaType("text", "event-stream", StandardCharsets.UTF_8));
		super.extendResponse(outputMessage);
	}
}
