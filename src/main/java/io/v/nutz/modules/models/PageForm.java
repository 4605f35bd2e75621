/*
 * Paging and sort input for list queries; it defaults to page 1 with 10 rows.
 */
package io.v.nutz.modules.models;

import lombok.Data;

import org.nutz.lang.Strings;

/**
 * 分页表单：页码、每页条数、排序字段与方向
 */
@Data
public class PageForm {

    private int pageNumber = 1;

    private int pageSize = 10;

    private String pageOrderName;

    private String pageOrderBy;

    /**
     * A value with other characters, such as "name desc", becomes null, so no sort is applied.
     */
    public void setPageOrderName(String pageOrderName) {
        // 排序字段只允许字段名
        this.pageOrderName = pageOrderName != null && pageOrderName.matches("[\\w.`]+") ? pageOrderName : null;
    }

    public void defaultSortAsc(String field) {
        defaultSort(field, "asc");
    }

    public void defaultSortDesc(String field) {
        defaultSort(field, "desc");
    }

    private void defaultSort(String field, String orderBy) {
        // Applies only when no sort field was given, and in that case it also overrides the
        // direction.
        if (Strings.isBlank(pageOrderName)) {
            pageOrderName = field;
            pageOrderBy = orderBy;
        }
    }
}
