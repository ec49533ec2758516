/*
 * Finds the current HTTP request. A request set explicitly on this thread takes priority;
 * otherwise the request Spring bound to the thread is used.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RequestContext {

	/**
	 * Per-thread value that stays until setHttpServletRequest is called again on the same thread.
	 */
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

	public static HttpServletRequest getHttpServletRequest() {
		HttpServletRequest request = REQUEST.get();
		if (request != null) {
			return request;
		}
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// When the thread has no Spring-bound servlet request, the result is null.
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	public static void setHttpServletRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}
}
