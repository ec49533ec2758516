/*
 * Names the recognised system-variable types; URL has the code "url".
 */
package com.lc.ibps.api.base.constants;

public enum VarsEnum {

	URL("url");

	private final String code;

	VarsEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
