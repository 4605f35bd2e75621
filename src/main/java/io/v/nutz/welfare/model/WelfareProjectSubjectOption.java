/*
 * One selectable option under a subject. optionSort sets the display order in statistics and
 * exports, and the option's id is what a user's selection stores as selectOptionId.
 */
package io.v.nutz.welfare.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 题目的选项
 */
@Data
@Table("welfare_project_subject_option")
public class WelfareProjectSubjectOption {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String subjectId;
    private String optionName;
    private String optionNameId;
    private Integer optionType;
    private boolean isDefaultOption;
    private boolean isSystemDefault;
    private Integer optionSort;
    private String imgUrl;
    private String description;
}
