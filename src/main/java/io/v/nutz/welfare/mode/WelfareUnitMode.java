/*
 * Chooses whether welfare is counted per union or per unit; each constant names the sys_user
 * column that holds that unit id.
 */
package io.v.nutz.welfare.mode;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.nutz.boot.AppContext;

/**
 * 福利使用单位：按工会或按单位，取自配置 welfare.unit.mode
 */
@Getter
@AllArgsConstructor
public enum WelfareUnitMode {
    UNION("unionid"),
    UNIT("unitid");

    // 用户表中指明福利单位的字段
    private final String field;

    public static WelfareUnitMode getMode() {
        // An unknown configured name makes valueOf throw IllegalArgumentException.
        return valueOf(AppContext.getDefault().getConf().get("welfare.unit.mode", "UNION").toUpperCase());
    }
}
