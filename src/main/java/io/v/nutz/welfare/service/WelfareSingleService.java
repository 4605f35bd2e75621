/*
 * Builds statistics for a single project: a matrix of option counts per welfare unit, the year's
 * project list, and the people on the list who have or have not made a choice. Each list query
 * inner-joins welfare_list to welfare_unit, so list rows whose unit is absent from welfare_unit
 * are not shown.
 */
package io.v.nutz.welfare.service;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.model.WelfareProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * 单个福利项目的统计
 */
@IocBean(args = "refer:dao")
public class WelfareSingleService extends ViService<WelfareProject> {

    public WelfareSingleService(Dao dao) {
        super(dao);
    }

    /**
     * 各福利单位选择每个选项的人数：tableColumn 为选项列，tableList 为每个福利单位一行
     */
    public NutMap pageData(String projectId, String welfareUnitCode) {
        List<NutMap> options = listMap(Sqls.create("""
                SELECT wpso.id, wpso.optionName FROM welfare_project_subject_option wpso
                	JOIN welfare_project_subject wps ON wps.id = wpso.subjectId
                WHERE wps.projectId = @projectId ORDER BY wpso.optionSort
                """).setParam("projectId", projectId));
        List<NutMap> tableColumn = new ArrayList<>();
        // Each option becomes a column whose prop is the option id, so the row keys set below line
        // up with the column props.
        options.forEach(o -> tableColumn.add(NutMap.NEW().addv("label", o.getString("optionName")).addv("prop", o.getString("id"))));
        Sql sql = Sqls.create("""
                SELECT wu.welfareUnitCode, wu.welfareUnitName, wpus.selectOptionId
                FROM welfare_list wl
                	JOIN welfare_unit wu ON wu.welfareUnitId = wl.welfareUnitId
                	LEFT JOIN welfare_project_user_selection wpus ON wpus.welfareId = wl.projectId AND wpus.selectUserId = wl.userId
                $condition
                """);
        // Rows arrive sorted by unit code, and the LinkedHashMap keeps that order in the returned
        // table.
        sql.setCondition(CndPlus.create().andExcludeEmpty("wu.welfareUnitCode", "=", welfareUnitCode).and("wl.projectId", "=", projectId).asc("wu.welfareUnitCode"));
        Map<String, NutMap> rows = new LinkedHashMap<>();
        for (NutMap selection : listMap(sql)) {
            // A unit's row is made the first time the unit appears, with every option preset to 0,
            // so options nobody picked still show zeros. With options o1 and o2, a new row is
            // {welfareUnitCode, welfareUnitName, o1: 0, o2: 0}.
            NutMap row = rows.computeIfAbsent(selection.getString("welfareUnitCode"), code -> {
                NutMap m = NutMap.NEW().addv("welfareUnitCode", code).addv("welfareUnitName", selection.getString("welfareUnitName"));
                options.forEach(o -> m.addv(o.getString("id"), 0));
                return m;
            });
            // A list member with no selection comes back from the LEFT JOIN with a null
            // selectOptionId: they still create their unit's row but add no count. A user who
            // chose o1 and o2 yields two rows and adds 1 to each.
            if (selection.getString("selectOptionId") != null) {
                row.intIncrement(selection.getString("selectOptionId"), 1);
            }
        }
        return NutMap.NEW().addv("tableColumn", tableColumn).addv("tableList", new ArrayList<>(rows.values()));
    }

    /**
     * Projects of the given year, latest hand-out start first.
     */
    public List<WelfareProject> welfareProjectList(Integer year) {
        return query(Cnd.where("year", "=", year).desc("provideTimeStart"));
    }

    /**
     * 领取名单的列
     */
    public List<NutMap> receivePageDataColumns(String projectId) {
        // Each definition is label, prop and width, and the width text is parsed to an int; for
        // example, 邮寄地址 maps to prop receiveAddress with width 40.
        List<NutMap> columns = new ArrayList<>();
        String[][] defs = {{"工号", "loginName", "15"}, {"姓名", "userName", "15"}, {"工会", "unionName", "25"}, {"单位", "unitName", "25"}, {"手机", "mobile", "15"},
                {"所选礼品", "optionName", "30"}, {"邮寄地址", "receiveAddress", "40"}, {"快递单号", "courierNumber", "20"}};
        for (String[] def : defs) {
            columns.add(NutMap.NEW().addv("label", def[0]).addv("prop", def[1]).addv("width", Integer.parseInt(def[2])));
        }
        return columns;
    }

    /**
     * 名单中已选择的人员
     */
    public List<NutMap> receivePageData(String projectId, String welfareUnitCode) {
        return people(projectId, welfareUnitCode, "IS NOT");
    }

    /**
     * 名单中未选择的人员
     */
    public List<NutMap> unclaimedData(String projectId, String welfareUnitCode) {
        return people(projectId, welfareUnitCode, "IS");
    }

    /**
     * selected is the operator applied to the joined selection id: IS NOT keeps people with at
     * least one selection and IS keeps people with none.
     */
    private List<NutMap> people(String projectId, String welfareUnitCode, String selected) {
        // GROUP_CONCAT joins a person's chosen option names in optionSort order with '、', giving
        // for example 大米、食用油, and MAX picks one address and one courier number from that person's
        // selection rows.
        Sql sql = Sqls.create("""
                SELECT u.loginname loginName, u.username userName, u.unionname unionName, u.unitname unitName, u.mobile,
                	GROUP_CONCAT(wpso.optionName ORDER BY wpso.optionSort SEPARATOR '、') optionName,
                	MAX(wpus.receiveAddress) receiveAddress, MAX(wpus.courierNumber) courierNumber
                FROM welfare_list wl
                	JOIN `user` u ON u.id = wl.userId
                	JOIN welfare_unit wu ON wu.welfareUnitId = wl.welfareUnitId
                	LEFT JOIN welfare_project_user_selection wpus ON wpus.welfareId = wl.projectId AND wpus.selectUserId = wl.userId
                	LEFT JOIN welfare_project_subject_option wpso ON wpso.id = wpus.selectOptionId
                $condition
                """);
        CndPlus cnd = CndPlus.create();
        cnd.and("wl.projectId", "=", projectId).and("wpus.id", selected, null);
        cnd.andExcludeEmpty("wu.welfareUnitCode", "=", welfareUnitCode);
        // Grouping by user folds the one row per selection into one row per person, ordered by
        // union code and then staff number.
        cnd.groupBy("wl.userId").asc("u.unioncode").asc("u.loginname");
        sql.setCondition(cnd);
        return listMap(sql);
    }
}
