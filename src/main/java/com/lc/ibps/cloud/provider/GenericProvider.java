/*
 * Base for providers that fill an APIResult from a caught exception, using the exception's message
 * as the cause.
 */
package com.lc.ibps.cloud.provider;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.entity.APIResult;

public abstract class GenericProvider {

	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		// 自带状态的业务异常以其自身状态返回
		if (e instanceof BaseException && ((BaseException) e).getState() != null) {
			state = ((BaseException) e).getState();
		}
		// A BaseException without a state, or any other exception, keeps the passed default, e.g.
		// 60002.
		result.setState(state);
		result.setMessage(message);
		result.setCause(e.getMessage());
	}
}
