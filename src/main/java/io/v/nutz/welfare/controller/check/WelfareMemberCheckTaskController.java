/*
 * Lists, creates, edits and deletes check tasks in the welfare-member mode. Each write forces
 * taskMode to WELFARE_MEMBER and, on add and edit, takes year from startTime. Adding a task also
 * inserts one MemberCheckUnionTask per union with isFinish false, in the same transaction. The
 * school and union controllers read and flip these rows. Deleting a task removes the task and
 * those rows together.
 */
package io.v.nutz.welfare.controller.check;

import cn.hutool.core.lang.Assert;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.model.MemberCheckTask;
import io.v.nutz.member.model.MemberCheckUnionTask;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_union;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/welfareMember/check/task")
@Ok("json:full")
@IocBean
public class WelfareMemberCheckTaskController {

    @Inject
    private Dao dao;

    @Inject
    private SimpleService simpleService;

    @At("")
    @Ok("beetl:/platform/welfare/member/check/task.html")
    @RequiresPermissions("welfare.member.check.task")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm,Integer year) {
        // $condition is replaced by the Cnd built below, so each listed row is limited to the
        // welfare-member mode.
        Sql sql = Sqls.
                create("select * from member_check_task $condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("taskMode","=",MemberChangeRecordMode.WELFARE_MEMBER.getCode());
        // andEX leaves out the year clause when year is null, so omitting it lists every year.
        cnd.andEX("year","=",year);
        sql.setCondition(cnd);
        return simpleService.list(pageForm, sql);
    }

    @At
    @ViReturn
    public Object doAdd(MemberCheckTask memberCheckTask){
        // startTime must be set, because Calendar.setTime throws a NullPointerException on null.
        // The year is read in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(memberCheckTask.getStartTime());
        // A null condition loads every union. These are read before the transaction starts.
        List<Sys_union> sysUnions = dao.query(Sys_union.class, null);
        // The task insert and the batch of union rows share one transaction, so a failure
        // inserting the children also undoes the task row.
        Trans.exec(()->{
            memberCheckTask.setYear(calendar.get(Calendar.YEAR));
            memberCheckTask.setTaskMode(MemberChangeRecordMode.WELFARE_MEMBER.getCode());
            // The child rows below read memberCheckTask.getId() after this insert, so the id must
            // be present on the object by then.
            dao.insert(memberCheckTask);
            List<MemberCheckUnionTask> unionTasks = sysUnions.stream().map(v -> {
                MemberCheckUnionTask unionTask = new MemberCheckUnionTask();
                unionTask.setTaskId(memberCheckTask.getId());
                unionTask.setUnionId(v.getId());
                unionTask.setIsFinish(false);
                return unionTask;
            }).collect(Collectors.toList());
            dao.insert(unionTasks);
        });
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(MemberCheckTask memberCheckTask){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(memberCheckTask.getStartTime());
        // These two fields are recomputed on every edit, so year stays in step with a changed
        // startTime. updateIgnoreNull leaves the columns of null fields untouched.
        memberCheckTask.setTaskMode(MemberChangeRecordMode.WELFARE_MEMBER.getCode());
        memberCheckTask.setYear(calendar.get(Calendar.YEAR));
        dao.updateIgnoreNull(memberCheckTask);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(@Param("id") String id){
        // A null or blank id fails here, so neither clear runs with an empty id.
        Assert.notBlank(id);
        Trans.exec(()->{
            // Both deletes are in one transaction, so a task is never removed while its union rows
            // stay, and the reverse.
            dao.clear(MemberCheckTask.class,Cnd.where("id","=",id));
            dao.clear(MemberCheckUnionTask.class,Cnd.where("taskId","=",id));
        });
        return null;
    }

    @At
    @ViReturn
    public Object getAllTask(Integer year){
        // Unlike pageData, this returns every matching task unpaged, newest startTime first. Year
        // is again optional through andEX.
        Cnd cnd = Cnd.NEW();
        cnd.andEX("year","=",year);
        cnd.and("taskMode","=",MemberChangeRecordMode.WELFARE_MEMBER.getCode());
        cnd.desc("startTime");
        return dao.query(MemberCheckTask.class,cnd);
    }

}
