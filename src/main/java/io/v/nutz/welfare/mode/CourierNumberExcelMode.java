/*
 * Row shape for importing courier numbers from Excel: each row pairs a staff number with a courier
 * number.
 */
package io.v.nutz.welfare.mode;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

/**
 * 快递单号导入模板
 */
@Data
public class CourierNumberExcelMode {
    @Excel(name = "工号", width = 20)
    private String loginName;
    @Excel(name = "快递单号", width = 30)
    private String courierNumber;
}
