/*
 * Entity for a yearly member check task, with its kind (taskMode) and start time; id comes from
 * uuid() on insert.
 */
package io.v.nutz.member.model;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 会员核查任务
 */
@Data
@Table("member_check_task")
public class MemberCheckTask {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private Integer year;
    private Integer taskMode;
    private Date startTime;
}
