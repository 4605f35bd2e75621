/*
 * Excel row for importing welfare members: staff number and welfare payment type.
 */
package io.v.nutz.welfare.model.template;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

/**
 * 福利会员导入模板
 */
@Data
public class WelfareMemberTemp {
    @Excel(name = "工号")
    private String loginName;
    @Excel(name = "福利缴费类型")
    private String welfarePayType;
}
