/*
 * Pairs each numeric result state with its user-facing message. 200 and 500 are general success
 * and failure, and the 6xxxx codes mark attachment, directory and system-variable errors.
 */
package com.lc.ibps.api.base.constants;

public enum StateEnum {

	SUCCESS(200, "操作成功"),
	ERROR(500, "操作失败"),
	ERROR_ATTACHMENT(60001, "附件上传失败"),
	ERROR_FILE_DIRECTORY_ATTACHMENT(60002, "附件目录操作失败"),
	ERROR_SYSTEM_VARS(61001, "系统变量操作失败"),
	ERROR_SYSTEM_VARS_NULL(61002, "系统变量[%s]不存在"),
	ERROR_SYSTEM_VARS_NOT_URL(61003, "系统变量不是URL类型");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
