/*
 * Looks up one system variable by its alias.
 */
package com.lc.ibps.common.system.repository;

import com.lc.ibps.common.system.persistence.entity.VarsPo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class VarsRepository {

	private static final BeanPropertyRowMapper<VarsPo> MAPPER = new BeanPropertyRowMapper<>(VarsPo.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public VarsPo getByAlias(String alias) {
		// value_ is aliased to VALUE so that BeanPropertyRowMapper, which matches names
		// case-insensitively, fills the value property.
		List<VarsPo> list = jdbcTemplate.query("SELECT id, name, alias, type, value_ AS \"VALUE\" FROM ibps_sys_vars WHERE alias = ?", MAPPER, alias);
		// Returns null when no row matches; with duplicate aliases, whichever row the database
		// returns first is used.
		return list.isEmpty() ? null : list.get(0);
	}
}
