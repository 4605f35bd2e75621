/*
 * Entity for one member change request. It holds the user, where they move from (origin) and to
 * (current), the audit state and the apply time.
 */
package io.v.nutz.member.model;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 会员变更记录
 */
@Data
@Table("member_change_record")
public class MemberChangeRecord {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Integer recordMode;
    private Integer applyOrigin;
    private Integer type;
    private String taskId;
    /**
     * The audit state is 50, 55, 60, 65 or 70, as set by MemberChangeAuditHandle.
     */
    private Integer stateId;
    private String originUnitId;
    private String originUnionId;
    private String currentUnitId;
    private String currentUnionId;
    private Date applyTime;
    private String remark;
}
