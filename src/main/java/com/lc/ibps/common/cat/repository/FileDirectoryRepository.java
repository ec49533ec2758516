/*
 * Reads ibps_file_directory through JdbcTemplate, and BeanPropertyRowMapper maps columns such as
 * parent_id onto FileDirectoryPo. List queries are sorted by name, and the root directory is built
 * in memory rather than read from the table.
 */
package com.lc.ibps.common.cat.repository;

import com.lc.ibps.common.cat.persistence.entity.FileDirectoryPo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class FileDirectoryRepository {

    /**
     * The trailing space lets each query append its WHERE clause directly.
     */
    private static final String SELECT = "SELECT id, parent_id, name, type FROM ibps_file_directory ";
    private static final BeanPropertyRowMapper<FileDirectoryPo> MAPPER = new BeanPropertyRowMapper<>(FileDirectoryPo.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<FileDirectoryPo> findByParent(String parentId) {
        // A null parentId matches no rows, because SQL equality with NULL is never true.
        return jdbcTemplate.query(SELECT + "WHERE parent_id = ? ORDER BY name", MAPPER, parentId);
    }

    public FileDirectoryPo get(String id) {
        List<FileDirectoryPo> list = jdbcTemplate.query(SELECT + "WHERE id = ?", MAPPER, id);
        // Returns null when no row has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<FileDirectoryPo> findByType(String type) {
        return jdbcTemplate.query(SELECT + "WHERE type = ? ORDER BY name", MAPPER, type);
    }

    public List<FileDirectoryPo> findByTypeParent(String type, String parentId) {
        return jdbcTemplate.query(SELECT + "WHERE type = ? AND parent_id = ? ORDER BY name", MAPPER, type, parentId);
    }

    public Boolean checkFileDirectoryName(String parentId, String name, String type) {
        // All three columns must match; the same name under another parent or type does not count.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_file_directory WHERE parent_id = ? AND name = ? AND type = ?",
                Integer.class, parentId, name, type);
        return count != null && count > 0;
    }

    // 根目录不入库
    public FileDirectoryPo getRootByCategoryKey(String type) {
        // Built fresh on each call, with id "0" to match the parentId that top-level rows store;
        // it has no parentId of its own.
        FileDirectoryPo root = new FileDirectoryPo();
        root.setId("0");
        root.setName("根目录");
        root.setType(type);
        return root;
    }
}
