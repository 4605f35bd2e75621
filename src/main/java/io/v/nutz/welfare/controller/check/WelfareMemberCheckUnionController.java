/*
 * Union-side handling of a welfare-member check task. It gives a filtered, paged user list showing
 * each user's latest history change, their latest welfare application state and their latest
 * change-record state. It submits a member change that is created and then passed at the union
 * stage in one call. It also marks the union's MemberCheckUnionTask row finished or reopens it.
 * submitCheck, checkAgain and getUnionTaskStatus all pick that row by taskId plus Vi.getUnionId(),
 * so they share the isFinish flag that the school summary reports.
 */
package io.v.nutz.welfare.controller.check;

import com.google.common.base.Joiner;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.model.MemberCheckUnionTask;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.mode.WelfareMemberMode;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/welfareMember/check/union")
@Ok("json:full")
@IocBean
public class WelfareMemberCheckUnionController {

    @Inject
    private Dao dao;

    @Inject
    private SimpleService simpleService;

    @At("")
    @Ok("beetl:/platform/welfare/member/check/union.html")
    @RequiresPermissions("welfare.member.check.union")
    public void union() {
    }

    @At
    @ViReturn
    public Object pageData(
            PageForm pageForm,
            String taskId,
            String unionId,
            String unitId,
            // 0-全部；1-已变更；其他-未变更；
            Integer changed,
            Integer isMember,
            WelfareFeature.Condition.PageParam pageParam,
            // 福利制度会员状态
            Integer welfareMember
    ) {
        // apply is true when the latest welfare application's state is in the $states list, or
        // when there is no application, because the state join then gives a null stateId. The
        // changeUnitAuditing and changeUnitError flags compare the latest change record's stateId
        // with the SCHOOL code and with the literal 65.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.*,\n" +
                "\this.changeType,\n" +
                "\this.changeTime,\n" +
                "IF\n" +
                "\t( his.id IS NULL, FALSE, TRUE ) hasHis,\n" +
                "\tTRUE AS flag,\n" +
                "\tIF(state.stateId in ($states)  OR state.stateId IS NULL ,TRUE,FALSE) apply,\n" +
                "\tstate.stateId,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\tIF(mcr.stateId = @changeUnitAuditing,TRUE,FALSE) changeUnitAuditing,\n" +
                "\tIF(mcr.stateId = @changeUnitError,TRUE,FALSE) changeUnitError,\n" +
                "\tmcr_state.stateId mcrStateId,\n" +
                "\tmcr_state.stateName mcrStateName,\n" +
                "\tmcr_state.stateColor mcrStateColor\n" +
                "FROM\n" +
                "\t`user` u\n" +
                "\n" +
                "\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
                "\n" +
                "\tLEFT JOIN welfare_member_apply_record_latest wmar ON wmar.userId = u.id\n" +
                "\n" +
                "\tLEFT JOIN member_change_record_latest mcr on mcr.userId = u.id\n" +
                "\n" +
                "\tLEFT JOIN audit_state state ON wmar.stateId = state.stateId\n" +
                "\n" +
                "\tLEFT JOIN audit_state mcr_state ON mcr_state.stateId = mcr.stateId\n" +
                "$condition\n")
                .setParam("recordMode",MemberChangeRecordMode.WELFARE_MEMBER.getCode())
                .setParam("changeUnitAuditing",MemberChangeAuditHandle.SCHOOL.getCode())
                .setParam("changeUnitError",65);
        // 处于这些审核状态（或无申请记录）的用户可以申请
        sql.setVar("states",Joiner.on(",").join(
                List.of(
                        1050
                )
        ));
        pageForm.defaultSortDesc("wmar.applyTime");
        CndPlus cnd = CndPlus.create();
        // A null or 0 value adds no filter. The test is on his.loginname because the left join
        // leaves it null only for users with no latest history row.
        if (null != changed && changed != 0) {
            if (changed == 1) {
                cnd.and(new Static("his.loginname is not null"));
            } else {
                cnd.and(new Static("his.loginname is null"));
            }
        }
        cnd.asc("unitid");
        // 1-福利会员；2-非福利会员（null 或 NONE）
        if (null != welfareMember && welfareMember == 1) {
            cnd.and("u.welfareMember", "=", WelfareMemberMode.NORMAL.getCode());
        } else if (null != welfareMember && welfareMember == 2) {
            // The null branch and the NONE branch are joined by OR inside one group, so they form
            // a single term that is ANDed with the other conditions, and not a loose OR that would
            // widen the whole query.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.or("u.welfareMember", "=", null)
                    .or("u.welfareMember", "=", WelfareMemberMode.NONE.getCode());
            cnd.and(group);
        }
        // Both helpers are given the alias u, so any conditions they add refer to the user table
        // columns in the SQL above.
        WelfareFeature.Condition.judgmentAuthority(cnd, "u");
        pageParam.participate(cnd, "u");
        // The page form's own conditions are merged into cnd before the final sort orders are
        // added.
        cnd.and(pageForm);
        cnd.desc("his.changeTime");
        cnd.asc("u.userState");
        sql.setCondition(cnd);
        return simpleService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object submitCheck(@Param("taskId") String taskId){
        // An update with no matching row changes nothing, and no error is returned.
        var cnd = Cnd.where("taskId", "=", taskId)
                .and("unionId", "=", Vi.getUnionId());
        dao.update(MemberCheckUnionTask.class, Chain.make("isFinish",true),cnd);
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSubmitChangeUser(MemberChangeRecord record){
        // Mode and origin are set before CREATE.next, so the record it produces carries them.
        record.setRecordMode(MemberChangeRecordMode.WELFARE_MEMBER.getCode());
        record.setApplyOrigin(MemberChangeOrigin.UNION.getCode());
        // record is reassigned so that the UNION step acts on what CREATE returned. That step then
        // gets a passing Audit whose opinion is the record's remark, so a union submission skips a
        // separate union approval.
        record = MemberChangeAuditHandle.CREATE.next(record,null);
        Audit audit = new Audit();
        audit.setAuditPass(true);
        audit.setAuditOpinion(record.getRemark());
        MemberChangeAuditHandle.UNION.next(record, audit);
        return null;
    }


    @At
    @ViReturn
    public Object getUnionTaskStatus(String taskId, String unionId) {
        MemberCheckUnionTask unionTask = dao.fetch(MemberCheckUnionTask.class,
                Cnd.where("taskId","=",taskId)
                        .and("unionId","=", Vi.getUnionId()));
        // Having no row for this task and union gives false, the same answer as an unfinished row.
        return unionTask != null && unionTask.getIsFinish();
    }

    @At
    @ViReturn
    public Object checkAgain(String taskId) {
        // This matches the same row as submitCheck and sets isFinish back to false, so the union
        // shows as unfinished again in the school summary.
        var cnd = Cnd.where("taskId", "=", taskId)
                .and("unionId", "=", Vi.getUnionId());
        dao.update(MemberCheckUnionTask.class, Chain.make("isFinish",false),cnd);
        return null;
    }

}
