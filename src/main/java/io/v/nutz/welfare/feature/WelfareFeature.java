/*
 * Builds welfare query filters. Users holding one of three roles see every unit, while others are
 * limited to their own, and PageParam adds the page's person filters to a CndPlus. An alias, when
 * given, prefixes each column as alias.column for joined queries.
 */
package io.v.nutz.welfare.feature;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.welfare.mode.WelfareUnitMode;

import lombok.Data;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

public class WelfareFeature {

    /**
     * 可查看全部福利单位的角色
     */
    public static boolean judgmentAuthority() {
        return ShiroUtil.hasAnyRoles(new String[]{"sysadmin", "A06", "H03"});
    }

    public static class Condition {

        public static void judgmentAuthority(CndPlus cnd) {
            judgmentAuthority(cnd, null);
        }

        /**
         * 无全部权限时只查当前用户所在的福利单位
         */
        public static void judgmentAuthority(CndPlus cnd, String alias) {
            if (!WelfareFeature.judgmentAuthority()) {
                String field = WelfareUnitMode.getMode().getField();
                // The column named by the current WelfareUnitMode is compared with the principal
                // property of the same name.
                cnd.and(prefix(alias) + field, "=", ShiroUtil.getPrincipalProperty(field));
            }
        }

        private static String prefix(String alias) {
            return alias == null ? "" : alias + ".";
        }

        /**
         * 页面的人员筛选条件
         */
        @Data
        public static class PageParam {
            // 工号或姓名
            private String keyword;
            private String unionId;
            private String unitId;
            private String personType;

            public void participate(CndPlus cnd) {
                participate(cnd, null);
            }

            public void participate(CndPlus cnd, String alias) {
                String p = prefix(alias);
                if (Strings.isNotBlank(keyword)) {
                    // Cnd.exps keeps the two likes in one bracketed group, so the or does not
                    // loosen the other conditions. For example, keyword 01 gives (loginname like
                    // %01% or username like %01%).
                    cnd.and(Cnd.exps(p + "loginname", "like", "%" + keyword + "%").or(p + "username", "like", "%" + keyword + "%"));
                }
                cnd.andExcludeEmpty(p + "unionid", "=", unionId).andExcludeEmpty(p + "unitid", "=", unitId).andExcludeEmpty(p + "personType", "=", personType);
            }
        }
    }
}
