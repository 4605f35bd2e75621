/*
 * Moves welfare-member applications through their audit states. Each constant is one step, and
 * callers pass it the records and the audit decision. CREATE marks new records as pending school
 * audit and inserts them. AUDIT_SCHOOL writes pass (1100) or fail (1050) to the stored rows by id
 * and, on a pass, flags the applicants as welfare members.
 */
package io.v.nutz.welfare.handle;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.welfare.mode.WelfareMemberMode;
import io.v.nutz.welfare.model.WelfareMemberApplyRecord;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

/**
 * 福利会员申请的审核步骤：1000 待学校审核，1050 审核不通过，1100 审核通过
 */
public enum WelfareMemberApplyAuditHandle {
    // 提交申请，待学校审核
    CREATE {
        @Override
        public void next(List<WelfareMemberApplyRecord> records, Audit audit) {
            records.forEach(record -> record.setStateId(1000).setApplyTime(new Date()));
            Vi.dao().insert(records);
        }
    },
    // 学校审核，通过后成为福利会员
    AUDIT_SCHOOL {
        @Override
        public void next(List<WelfareMemberApplyRecord> records, Audit audit) {
            List<String> ids = records.stream().map(WelfareMemberApplyRecord::getId).collect(Collectors.toList());
            // Only the database rows matched by id change; the records passed in keep their
            // earlier stateId in memory.
            Vi.dao().update(WelfareMemberApplyRecord.class, Chain.make("stateId", audit.isAuditPass() ? 1100 : 1050), Cnd.where("id", "in", ids));
            if (audit.isAuditPass()) {
                WelfareMemberMode.joinWelfareMember(records.stream().map(WelfareMemberApplyRecord::getUserId).collect(Collectors.toList()));
            }
        }
    };

    public abstract void next(List<WelfareMemberApplyRecord> records, Audit audit);
}
