/*
 * Backs the school-level view of a welfare-member check task: a page route, a summary with one row
 * per union for a task, and a list of the change records a union still has waiting at the school
 * stage. Both queries match member_change_record rows on the stateId of
 * MemberChangeAuditHandle.SCHOOL, so the notCheckNum count in pageData and the rows from
 * getNotCheckUsers use the same filter.
 */
package io.v.nutz.welfare.controller.check;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/welfareMember/check/school")
@Ok("json:full")
@IocBean
public class WelfareMemberCheckSchoolController {

    @Inject
    private Dao dao;

    @Inject
    private SimpleService simpleService;

    @At("")
    @Ok("beetl:/platform/welfare/member/check/school.html")
    @RequiresPermissions("welfare.member.check.school")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(
            PageForm pageForm,
            String taskId,
            String unionId,
            String unitId
    ) {
        // The task's union rows are the base table; memberNum adds 1 for each joined user whose
        // welfareMember is 1. notCheckNum is a correlated subquery that counts this union's
        // records in the same task that are still at @stateId. A null or false isFinish gives the
        // '否' label.
        Sql sql = Sqls.create("SELECT\n" +
                "    gh.id,\n" +
                "    gh.unioncode,\n" +
                "\tgh.unionname,\n" +
                "\tmcut.isFinish,\n" +
                "\tIF(mcut.isFinish is true,'是','否') as isFinishText,\n" +
                "\tsum( CASE WHEN u.welfareMember = 1 THEN 1 ELSE 0 END ) AS memberNum,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tcount( 1 ) \n" +
                "\tFROM\n" +
                "\t\tmember_change_record mcr \n" +
                "\tWHERE\n" +
                "\t\tmcr.originUnionId = mcut.unionId \n" +
                "\t\tAND mcr.taskId = mcut.taskId \n" +
                "\t\tAND mcr.stateId = @stateId\n" +
                "\t) as notCheckNum\n" +
                "FROM\n" +
                "\tmember_check_union_task mcut\n" +
                "\tLEFT JOIN sys_union gh ON gh.id = mcut.unionId\n" +
                "\tLEFT JOIN `user` u ON u.unionid = gh.id \n" +
                "$condition\n");
        // This binds the school audit state that the subquery compares against.
        sql.setParam("stateId", MemberChangeAuditHandle.SCHOOL.getCode());

        Cnd cnd = Cnd.NEW();
        cnd.and("mcut.taskId", "=", taskId);
        // The user join repeats each union row once per user, so grouping by gh.id folds these
        // back into a single row per union, and the SUM counts across them.
        cnd.groupBy("gh.id");
        cnd.asc("gh.unioncode");
        sql.setCondition(cnd);
        return simpleService.listMap(sql);
    }
    /**
     * 获取某工会没有审核的会员列表
     * @param taskId taskId
     * @param unionId 工会Id
     * @return map
     */
    @At
    @ViReturn
    public Object getNotCheckUsers(String taskId,String unionId) {
        // This lists one task's change records for one origin union that are at the school state.
        // Left joins keep a record even when no user, state or latest history row matches, and
        // those columns are then null.
        Sql sql = Sqls.create("SELECT\n" +
                "    mcr.id,\n" +
                "\tu.username AS userName,\n" +
                "\tu.loginname AS loginName,\n" +
                "\this.changeType,\n" +
                "    his.changeTime,\n" +
                "\tstate.stateId,\n" +
                "  state.stateName\n" +
                "FROM\n" +
                "\tmember_change_record mcr\n" +
                "\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
                "\tLEFT JOIN audit_state state ON mcr.stateId = state.stateId\n" +
                "\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
                "WHERE\n" +
                "\tmcr.taskId = @taskId\n" +
                "\tAND mcr.originUnionId = @unionId\n" +
                "\tAND mcr.stateId = @stateId\n");
        sql.setParam("taskId",taskId);
        sql.setParam("unionId",unionId);
        // This is the same state code pageData binds, so this list matches that union's
        // notCheckNum.
        sql.setParam("stateId", MemberChangeAuditHandle.SCHOOL.getCode());
        return simpleService.listMap(sql);
    }

}
