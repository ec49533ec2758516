/*
 * Writes directory rows with plain SQL. saveDir inserts when the id is empty and updates
 * otherwise. deleteDirectory removes a directory after recursively removing the descendants that
 * the repository finds.
 */
package com.lc.ibps.common.cat.domain;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.common.cat.persistence.entity.FileDirectoryPo;
import com.lc.ibps.common.cat.repository.FileDirectoryRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FileDirectory {

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private FileDirectoryRepository fileDirectoryRepository;

    public void saveDir(FileDirectoryPo po) {
        // A null or empty id means a new row; the generated UUID is stored on po, so the caller
        // can read it back.
        if (BeanUtils.isEmpty(po.getId())) {
            po.setId(UUID.randomUUID().toString());
            jdbcTemplate.update("INSERT INTO ibps_file_directory (id, parent_id, name, type) VALUES (?, ?, ?, ?)",
                    po.getId(), po.getParentId(), po.getName(), po.getType());
        } else {
            // An unknown id updates zero rows and raises no error.
            jdbcTemplate.update("UPDATE ibps_file_directory SET parent_id = ?, name = ?, type = ? WHERE id = ?",
                    po.getParentId(), po.getName(), po.getType(), po.getId());
        }
    }

    // 连同所有下级目录一起删除
    @Transactional
    public void deleteDirectory(String id) {
        // Depth first, so for A with child C, C's row is deleted before A's; the self-call
        // bypasses the proxy but runs inside the outer transaction.
        for (FileDirectoryPo child : fileDirectoryRepository.findByParent(id)) {
            deleteDirectory(child.getId());
        }
        jdbcTemplate.update("DELETE FROM ibps_file_directory WHERE id = ?", id);
    }
}
