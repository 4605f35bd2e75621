/*
 * How welfare goods are handed out; only the personal-mail code 2 has a constant.
 */
package io.v.nutz.welfare.mode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 福利发放方式
 */
@Getter
@AllArgsConstructor
public enum WelfareProvideMode implements io.v.nutz.lang.Enum {
    // 邮寄到个人（1 为统一发放）
    PERSONAL(2);

    private final Integer code;
}
