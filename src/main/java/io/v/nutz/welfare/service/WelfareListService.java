/*
 * Fills a welfare project's distribution list from sys_user with one INSERT ... SELECT. The rows
 * added are either the given user ids or every welfare member who meets the project's stored
 * conditions. Both paths build a condition and hand it to insertList. insertList adds the rule
 * that the user is not yet on that project's list and takes the welfare unit column from
 * WelfareUnitMode.
 */
package io.v.nutz.welfare.service;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.model.MatchCondition;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.mode.WelfareMemberMode;
import io.v.nutz.welfare.mode.WelfareUnitMode;
import io.v.nutz.welfare.model.WelfareList;
import io.v.nutz.welfare.model.WelfareProject;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class WelfareListService extends ViService<WelfareList> {

    public WelfareListService(Dao dao) {
        super(dao);
    }

    /**
     * 把指定人员加入项目名单
     */
    public void joinWelfareList(String projectId, List<String> userIds) {
        insertList(projectId, (CndPlus) CndPlus.create().and("u.id", "in", userIds));
    }

    /**
     * 按项目的人员条件，把符合条件的福利会员加入名单
     */
    public void createList(String projectId) {
        WelfareProject project = dao().fetchLinks(dao().fetch(WelfareProject.class, projectId), "conditionStructure");
        CndPlus cnd = CndPlus.create();
        cnd.and("u.welfareMember", "=", WelfareMemberMode.NORMAL.getCode());
        if (project.getConditionStructure() != null) {
            for (MatchCondition condition : dao().fetchLinks(project.getConditionStructure(), "conditions").getConditions()) {
                // The operator is trimmed and lower-cased first, so " IN " is accepted as in.
                String op = condition.getOp().trim().toLowerCase();
                // Only single-word fields and the four listed operators pass, because the field
                // name is joined into the SQL text.
                if (!condition.getField().matches("\\w+") || !List.of("=", "!=", "in", "not in").contains(op)) {
                    throw new IllegalArgumentException("不支持的条件：" + condition.getField() + " " + condition.getOp());
                }
                // For in and not in, the value is split on commas, so "a,b" becomes [a, b]; the
                // other operators get the raw string.
                cnd.and("u." + condition.getField(), op, op.endsWith("in") ? condition.getValue().split(",") : condition.getValue());
            }
        }
        insertList(projectId, cnd);
    }

    // 名单中已有的人员不重复加入，福利单位按 WelfareUnitMode 取用户的工会或单位
    private void insertList(String projectId, CndPlus cnd) {
        // Together with the LEFT JOIN below, this keeps only users with no row on this project, so
        // running the same fill twice adds nobody new.
        cnd.and("wl.id", "IS", null);
        Sql sql = Sqls.create("""
                INSERT INTO welfare_list (id, projectId, userId, welfareUnitId, isReceive)
                SELECT REPLACE(UUID(), '-', ''), @projectId, u.id, u.$field, FALSE
                FROM sys_user u
                	LEFT JOIN welfare_list wl ON wl.userId = u.id AND wl.projectId = @projectId
                $condition
                """).setParam("projectId", projectId).setVar("field", WelfareUnitMode.getMode().getField());
        sql.setCondition(cnd);
        dao().execute(sql);
    }
}
