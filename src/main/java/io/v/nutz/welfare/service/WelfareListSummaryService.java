/*
 * Counts a project's list per welfare unit and returns one page of rows. Only units whose mode
 * matches the configured WelfareUnitMode are counted.
 */
package io.v.nutz.welfare.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.mode.WelfareUnitMode;
import io.v.nutz.welfare.model.WelfareList;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class WelfareListSummaryService extends ViService<WelfareList> {

    public WelfareListSummaryService(Dao dao) {
        super(dao);
    }

    /**
     * 项目名单按福利单位汇总人数
     */
    public Pagination togetherPageData(PageForm pageForm, String projectId) {
        // number counts list rows per unit and receiveNumber counts those with isReceive true.
        // List rows whose unit has another mode, or has no welfare_unit row, drop out through the
        // inner join.
        Sql sql = Sqls.create("""
                SELECT unit.welfareUnitId, unit.welfareUnitCode, unit.welfareUnitName, COUNT(1) number, SUM(IF(list.isReceive, 1, 0)) receiveNumber
                FROM welfare_list list
                	JOIN welfare_unit unit ON unit.welfareUnitId = list.welfareUnitId AND unit.welfareUnitMode = @mode
                WHERE list.projectId = @projectId
                GROUP BY unit.welfareUnitId
                ORDER BY unit.welfareUnitCode
                """).setParam("mode", WelfareUnitMode.getMode().name()).setParam("projectId", projectId);
        return list(pageForm, sql);
    }
}
