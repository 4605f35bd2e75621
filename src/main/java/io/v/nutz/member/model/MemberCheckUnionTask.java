/*
 * Entity that ties one union to a check task by taskId and unionId, with isFinish marking whether
 * that union is done.
 */
package io.v.nutz.member.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 各工会的核查任务
 */
@Data
@Table("member_check_union_task")
public class MemberCheckUnionTask {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String taskId;
    private String unionId;
    private Boolean isFinish;
}
