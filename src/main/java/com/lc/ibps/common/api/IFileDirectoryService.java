/*
 * Declares the HTTP routes under /file/directory. They browse, save, delete and check names in
 * directory trees, where directories are grouped by type and linked by parent id.
 */
package com.lc.ibps.common.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.cat.persistence.entity.FileDirectoryPo;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/file/directory")
@ResponseBody
public interface IFileDirectoryService {

    @GetMapping("/findByParent")
    APIResult<List<FileDirectoryPo>> findByParent(String parentId);

    @GetMapping("/findByTypeParent")
    APIResult<List<FileDirectoryPo>> findByTypeParent(String type, String parentId);

    @GetMapping("/get")
    APIResult<FileDirectoryPo> get(String id);

    @PostMapping("/save")
    APIResult<FileDirectoryPo> save(FileDirectoryPo po);

    @PostMapping("/delete")
    APIResult<Void> delete(String directoryId);

    /**
     * The tests expect this list to hold the type's directories followed by a root entry with id
     * "0".
     */
    @GetMapping("/findTreeData")
    APIResult<List<FileDirectoryPo>> findTreeData(String type);

    /**
     * The tests expect true when this name already exists under the parent within the type.
     */
    @GetMapping("/checkTypeName")
    APIResult<Boolean> checkTypeName(String type, String name, String parentId);
}
