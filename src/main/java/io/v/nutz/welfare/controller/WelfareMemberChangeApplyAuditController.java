/*
 * Serves the welfare member change audit screen: a page view, a paged listing of welfare member
 * change records, and an endpoint that moves one record forward through its audit flow. pageData
 * builds one joined query over member_change_record, adding the user, welfare unit, audit state
 * and the origin and current unit and union, then narrows it with the request filters. doAudit
 * loads a record, resolves the MemberChangeAuditHandle constant that matches the record's current
 * stateId, and passes the record and submitted Audit to that handler's next method.
 */
package io.v.nutz.welfare.controller;

import io.v.nutz.annontation.ViRequired;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.mode.WelfareUnitMode;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/welfare/member/change/audit")
@Ok("json:full")
@RequiresAuthentication
public class WelfareMemberChangeApplyAuditController {
    @Inject("MemberChangeRecord")
    private ViService<MemberChangeRecord> recordViService;
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/welfare/member/change/audit/School.html")
    @RequiresPermissions("welfare.member.change.audit.school")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String unionId, Integer source, String[] date, Integer type, Boolean audit, String welfareUnit) {
        // The welfare_unit join column comes from WelfareUnitMode.getMode().getField() through the
        // $field variable, so the user column that links to welfare units depends on the active
        // mode. The computed audit column is true only when stateId equals the @auditState
        // parameter, which is set below.
        Sql sql = Sqls.create("""
                SELECT
                	mcr.*,
                	LEFT ( mcr.applyTime, 10 ) applyDate,
                	u.username,
                	u.loginname,
                	u.unitname,
                 	u.unionname,
                 	wun.welfareUnitId realWelfareUnitId,
                 	wun.welfareUnitCode realWelfareUnitCode,
                  	wun.welfareUnitName realWelfareUnitName,
                 	u.mobile,
                	state.stateName,
                	state.stateColor,
                	originUnit.unitcode originUnitCode,
                	originUnit.`name` originUnitName,
                	originUnion.unioncode originUnionCode,
                	originUnion.unionname originUnionName,
                	currentUnit.unitcode currentUnitCode,
                 	currentUnit.`name` currentUnitName,
                	currentUnion.unioncode currentUnionCode,
                	currentUnion.unionname currentUnionName,
                	IF(mcr.stateId = @auditState,TRUE,FALSE) audit
                FROM
                	member_change_record mcr
                	LEFT JOIN `user` u ON mcr.userId = u.id
                	LEFT JOIN welfare_unit wun ON u.$field = wun.welfareUnitId
                	LEFT JOIN audit_state state ON mcr.stateId = state.stateId
                	LEFT JOIN sys_unit originUnit ON mcr.originUnitId = originUnit.id
                	LEFT JOIN sys_union originUnion ON mcr.originUnionId = originUnion.id
                	LEFT JOIN sys_unit currentUnit ON mcr.currentUnitId = currentUnit.id
                	LEFT JOIN sys_union currentUnion ON mcr.currentUnionId = currentUnion.id
                	$condition
                """).setVar("field", WelfareUnitMode.getMode().getField());
        CndPlus cnd = CndPlus.create();
        // Rows are sorted by stateId ascending unless the page form already carries its own sort.
        pageForm.defaultSortAsc("mcr.stateId");
        cnd.and(pageForm);
        cnd.and("mcr.recordMode", "=", MemberChangeRecordMode.WELFARE_MEMBER.getCode());
        // The date filter is used only when exactly two values arrive, and both ends are inclusive
        // on the date part of applyTime. For example, ["2020-01-01","2020-01-31"] keeps records
        // applied on either boundary day, while one value or three values apply no date filter.
        if (date != null && date.length == 2) {
            cnd.and("date(mcr.applyTime)", ">=", date[0]);
            cnd.and("date(mcr.applyTime)", "<=", date[1]);
        }
        // With audit true, only records waiting at one stage are shown: source 1 selects the UNION
        // state code, and any other source, null included, selects the SCHOOL code. Otherwise the
        // filter keeps every record whose stateId is greater than or equal to the SCHOOL code.
        if (Boolean.TRUE.equals(audit)) {
            cnd.and("mcr.stateId", "=", Integer.valueOf(1).equals(source) ? MemberChangeAuditHandle.UNION.getCode() : MemberChangeAuditHandle.SCHOOL.getCode());
        } else {
            cnd.and("mcr.stateId", ">=", MemberChangeAuditHandle.SCHOOL.getCode());
        }
        // The union, type and welfare unit filters go through andExcludeEmpty and are optional.
        cnd.andExcludeEmpty("u.unionid", "=", unionId);
        cnd.andExcludeEmpty("mcr.type", "=", type);
        cnd.andExcludeEmpty("wun.welfareUnitId", "=", welfareUnit);
        // @auditState is always the SCHOOL code, even when source is 1, so the audit flag marks
        // only records at the school stage.
        sql.setParam("auditState", MemberChangeAuditHandle.SCHOOL.getCode());
        sql.setCondition(cnd);
        return recordViService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("welfare.member.change.audit.school")
    public Object doAudit(@ViRequired String recordId, Audit audit) {
        MemberChangeRecord record = recordViService.fetch(recordId);
        // The handler is picked from the record's current stateId. The record is not null-checked,
        // so recordId must name an existing record.
        MemberChangeAuditHandle applyHandle = io.v.nutz.lang.Enum.instance(MemberChangeAuditHandle.class, record.getStateId());
        applyHandle.next(record, audit);
        return null;
    }

}
