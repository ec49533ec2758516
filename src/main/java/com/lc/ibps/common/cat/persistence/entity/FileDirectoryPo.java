/*
 * Directory row with id, parent id, name and a type that keeps separate trees apart. Top-level
 * rows store parent id "0", matching the repository's in-memory root.
 */
package com.lc.ibps.common.cat.persistence.entity;

public class FileDirectoryPo {

    private String id;
    private String parentId;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
