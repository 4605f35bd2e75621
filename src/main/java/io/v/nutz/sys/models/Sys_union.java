/*
 * Entity for a union with its code and name; id comes from uuid() on insert.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 工会
 */
@Data
@Table("sys_union")
public class Sys_union {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String unioncode;
    private String unionname;
}
