/*
 * Entity for a unit with its code, name and unionid; id comes from uuid() on insert.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 单位
 */
@Data
@Table("sys_unit")
public class Sys_unit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String unitcode;
    private String name;
    private String unionid;
}
