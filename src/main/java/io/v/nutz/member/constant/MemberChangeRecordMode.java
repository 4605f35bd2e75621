/*
 * Codes for the kind of change record; WELFARE_MEMBER is stored as 2 and can be looked up through
 * Enum.instance.
 */
package io.v.nutz.member.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 变更记录类别（member_change_record.recordMode、member_check_task.taskMode）
 */
@Getter
@AllArgsConstructor
public enum MemberChangeRecordMode implements io.v.nutz.lang.Enum {
    WELFARE_MEMBER(2);

    private final Integer code;
}
