/*
 * Row of ibps_sys_vars: a system variable with an id, a display name, a lookup alias, a type and a
 * text value held in the value_ column.
 */
package com.lc.ibps.common.system.persistence.entity;

public class VarsPo {

	private String id;
	private String name;
	private String alias;
	private String type;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
