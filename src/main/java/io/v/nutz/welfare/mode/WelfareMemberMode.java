/*
 * Welfare-member flag values stored in sys_user.welfareMember, with static helpers that set the
 * flag to 1 or 0 for a batch of user ids.
 */
package io.v.nutz.welfare.mode;

import io.v.nutz.base.utils.Vi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

/**
 * 福利会员状态（sys_user.welfareMember）
 */
@Getter
@AllArgsConstructor
public enum WelfareMemberMode implements io.v.nutz.lang.Enum {
    NORMAL(1),
    NONE(0);

    private final Integer code;

    public static void joinWelfareMember(List<String> userIds) {
        NORMAL.apply(userIds);
    }

    public static void kickWelfareMember(List<String> userIds) {
        NONE.apply(userIds);
    }

    /**
     * One UPDATE covers all the ids, and the constant's own code is the value written.
     */
    private void apply(List<String> userIds) {
        Vi.dao().update("sys_user", Chain.make("welfareMember", code), Cnd.where("id", "in", userIds));
    }
}
