/*
 * Moves a member change record through its audit states, with one constant per step. Each next
 * call stores the record's new stateId, and CREATE also inserts the record itself. Because a
 * step's code equals the stateId it consumes, Enum.instance can map a stored state to its step. A
 * passing school audit is the only step here that writes to sys_user.
 */
package io.v.nutz.member.handle;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

/**
 * 会员变更的审核步骤，code 为该步骤处理的 stateId
 * 状态：50 待工会审核，55 工会审核不通过，60 待学校审核，65 学校审核不通过，70 审核通过
 */
@Getter
@AllArgsConstructor
public enum MemberChangeAuditHandle implements io.v.nutz.lang.Enum {
    // 新建变更记录，待工会审核
    CREATE(0) {
        @Override
        public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
            // Origin is copied from the user only when both fields are empty. If either was
            // supplied, neither is overwritten.
            if (record.getOriginUnitId() == null && record.getOriginUnionId() == null) {
                Sys_user user = Vi.dao().fetch(Sys_user.class, record.getUserId());
                record.setOriginUnitId(user.getUnitid());
                record.setOriginUnionId(user.getUnionid());
            }
            record.setStateId(UNION.getCode());
            record.setApplyTime(new Date());
            return Vi.dao().insert(record);
        }
    },
    // 工会审核
    UNION(50) {
        @Override
        public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
            // A pass moves the record to 60, the SCHOOL step; a failure ends it at 55.
            return state(record, audit.isAuditPass() ? SCHOOL.getCode() : 55);
        }
    },
    // 学校审核，通过后变更用户的单位与工会
    SCHOOL(60) {
        @Override
        public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
            if (audit.isAuditPass()) {
                // The user's unit and union are switched before the state is written as 70.
                Vi.dao().update("sys_user", Chain.make("unitid", record.getCurrentUnitId()).add("unionid", record.getCurrentUnionId()), Cnd.where("id", "=", record.getUserId()));
            }
            return state(record, audit.isAuditPass() ? 70 : 65);
        }
    };

    private final Integer code;

    public abstract MemberChangeRecord next(MemberChangeRecord record, Audit audit);

    private static MemberChangeRecord state(MemberChangeRecord record, int stateId) {
        record.setStateId(stateId);
        // Only the stateId column is updated, by id. The in-memory record is changed too, so
        // callers see the new state.
        Vi.dao().update(MemberChangeRecord.class, Chain.make("stateId", stateId), Cnd.where("id", "=", record.getId()));
        return record;
    }
}
