/*
 * Extends Nutz Cnd with chainable steps for optional filters and for sorting from a PageForm.
 */
package io.v.nutz.dao;

import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

/**
 * Cnd 的扩展：忽略空值的条件、分页表单的排序
 */
public class CndPlus extends Cnd {

    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 值为 null 或空白时不加条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        // The value is tested through toString, so 0 or false still add a condition, while "" and
        // "  " do not.
        if (value != null && Strings.isNotBlank(value.toString())) {
            and(name, op, value);
        }
        return this;
    }

    /**
     * 按分页表单排序
     */
    public CndPlus and(PageForm pageForm) {
        if (Strings.isNotBlank(pageForm.getPageOrderName())) {
            // Only desc, in any letter case, sorts descending; a null or any other direction sorts
            // ascending.
            orderBy(pageForm.getPageOrderName(), "desc".equalsIgnoreCase(pageForm.getPageOrderBy()) ? "desc" : "asc");
        }
        return this;
    }
}
