/*
 * Entity for one matching rule row. structureId links it to its MatchConditionStructure, and id is
 * filled from uuid() before insert.
 */
package io.v.nutz.data.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 一条匹配条件：用户字段 field、运算 op（=、!=、in、not in）、值 value（in 时逗号分隔）
 */
@Data
@Table("match_condition")
public class MatchCondition {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String structureId;
    private String field;
    private String op;
    private String value;
}
