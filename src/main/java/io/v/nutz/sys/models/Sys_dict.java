/*
 * Entity for a dictionary entry, nested through parentId, with a code, name, disabled flag and
 * location.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 数据字典
 */
@Data
@Table("sys_dict")
public class Sys_dict {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String code;
    private String name;
    private String parentId;
    private Boolean disabled;
    private Integer location;
}
