/*
 * Unchecked exception that can carry a state code, which GenericProvider uses in place of its
 * default error state.
 */
package com.lc.ibps.base.core.exception;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Integer state;

	public BaseException(String message) {
		super(message);
	}

	// args: 消息参数, 调用方已格式化进 message
	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
	}

	public Integer getState() {
		return state;
	}
}
