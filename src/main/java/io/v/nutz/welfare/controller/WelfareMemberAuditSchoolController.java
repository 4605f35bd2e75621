/*
 * Backs the school-level audit of welfare membership applications. pageData lists applications in
 * state 1000, joined with the applicant's user fields and the state's display name and color.
 * audit loads the selected application records and passes them, with one pass or reject decision,
 * to the AUDIT_SCHOOL step of WelfareMemberApplyAuditHandle. The record service is injected by the
 * bean name "WelfareMemberApplyRecord".
 */
package io.v.nutz.welfare.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.handle.WelfareMemberApplyAuditHandle;
import io.v.nutz.welfare.model.WelfareMemberApplyRecord;
import io.v.nutz.welfare.service.WelfareMemberService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/member/audit/school")
public class WelfareMemberAuditSchoolController {

	@Inject
	private WelfareMemberService welfareMemberService;

	@Inject("WelfareMemberApplyRecord")
	private ViService<WelfareMemberApplyRecord> welfareMemberApplyRecordViService;

	@At("")
	@Ok("beetl:/platform/welfare/member/AuditSchool.html")
	@RequiresPermissions("welfare.member.audit.school")
	public void index() {}

	@At
	@ViReturn
	public Object pageData(PageForm pageForm, WelfareFeature.Condition.PageParam pageParam) {
		Sql sql = Sqls.create("SELECT\n" +
				"\tu.*,\n" +
				"\twmar.id applyId,\n" +
				"\tstate.stateName,\n" +
				"\tstate.stateColor\n" +
				"FROM\n" +
				"\twelfare_member_apply_record wmar\n" +
				"\tLEFT JOIN `user` u ON wmar.userId = u.id\n" +
				"\tLEFT JOIN audit_state state ON wmar.stateId = state.stateId\n" +
				"$condition\n");
		pageForm.defaultSortDesc("wmar.applyTime");
		CndPlus cnd = CndPlus.create();

		// Only applications in state 1000 are listed, the same state the agenda controller counts
		// as pending.
		cnd.and("wmar.stateId","=", 1000);

		cnd.and(pageForm);

		// The page filters apply to the applicant's user columns through the alias "u".
		pageParam.participate(cnd,"u");

		sql.setCondition(cnd);

		return welfareMemberService.list(pageForm,sql);
	}

	@At
	@ViReturn
	@RequiresPermissions("welfare.member.audit.school")
	public Object audit(String[] applyIds, boolean flag) {
		// Loads every record whose id is in the array. Ids with no matching record are simply
		// absent from the result.
		List<WelfareMemberApplyRecord> records = welfareMemberApplyRecordViService.query(Cnd.where("id","in",applyIds));
		// 审核会员
		Audit audit = new Audit().setAuditPass(flag);
		// flag true passes every selected record and false rejects them all; the same decision
		// applies to the whole batch.
		WelfareMemberApplyAuditHandle.AUDIT_SCHOOL.next(records,audit);
		return null;
	}

}
