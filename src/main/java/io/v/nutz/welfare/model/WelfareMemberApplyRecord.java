/*
 * One application to become a welfare member, with its id generated by uuid() before insert and a
 * stateId that follows the audit codes above.
 */
package io.v.nutz.welfare.model;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 福利会员申请记录：1000 待学校审核，1050 审核不通过，1100 审核通过
 */
@Data
@Accessors(chain = true)
@Table("welfare_member_apply_record")
public class WelfareMemberApplyRecord {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Integer stateId;
    private Date applyTime;
}
