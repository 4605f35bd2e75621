/*
 * Codes for who raised a change request: SCHOOL is 1 and UNION is 2.
 */
package io.v.nutz.member.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 变更申请来源
 */
@Getter
@AllArgsConstructor
public enum MemberChangeOrigin implements io.v.nutz.lang.Enum {
    SCHOOL(1),
    UNION(2);

    private final Integer code;
}
