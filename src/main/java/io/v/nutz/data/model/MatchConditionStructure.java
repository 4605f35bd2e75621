/*
 * Entity for a group of matching rules. The @Many link gathers the MatchCondition rows whose
 * structureId equals this group's id.
 */
package io.v.nutz.data.model;

import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 匹配条件组：福利项目名单的人员条件
 */
@Data
@Table("match_condition_structure")
public class MatchConditionStructure {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Many(field = "structureId")
    private List<MatchCondition> conditions;
}
