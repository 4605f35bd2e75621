/*
 * Codes for a user's union membership state; NORMAL is stored as 1.
 */
package io.v.nutz.member;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 工会会员状态（sys_user.member）
 */
@Getter
@AllArgsConstructor
public enum MemberMode implements io.v.nutz.lang.Enum {
    NORMAL(1);

    private final Integer code;
}
