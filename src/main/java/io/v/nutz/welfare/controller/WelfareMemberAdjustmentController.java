/*
 * Backs the welfare member adjustment page. It lists users together with their latest history
 * change, latest welfare membership application and latest member change record. The list can be
 * filtered by membership, welfare membership, whether a change history exists, change date range
 * and change type. getChangeNumber applies the same filters, without sort keys, to count users in
 * total, with history and without history. Other actions show a user's history, open welfare
 * membership applications for several users, and create member change records that are passed
 * straight through their first audit step.
 */
package io.v.nutz.welfare.controller;

import com.google.common.base.Joiner;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.service.HistoryUserService;
import io.v.nutz.lang.Lang;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.handle.WelfareMemberApplyAuditHandle;
import io.v.nutz.welfare.mode.WelfareMemberMode;
import io.v.nutz.welfare.model.WelfareMemberApplyRecord;
import io.v.nutz.welfare.service.WelfareMemberService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/member/adjustment")
public class WelfareMemberAdjustmentController {

	@Inject
	private WelfareMemberService welfareMemberService;

	@Inject
	private HistoryUserService historyUserService;

	@At("")
	@Ok("beetl:/platform/welfare/member/Adjustment.html")
	@RequiresPermissions("welfare.member.adjustment")
	public void index() {
	}

	@At
	@ViReturn
	public Object pageData(String changeDateBefore, String changeDateEnd, PageForm pageForm, WelfareFeature.Condition.PageParam pageParam,String changeDate, String changeType, Integer welfareMember, Integer member, Integer changed) {
			pageForm.defaultSortDesc("wmar.applyTime");
			// "apply" is TRUE when the application state is one of $states or when there is no
			// application. "flag" is TRUE on every row. "hasHis" reflects whether a history row
			// joined.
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
					"$condition\n");

			// changeUnitAuditing compares the latest change record's state with the SCHOOL handle
			// code. changeUnitError compares it with 65.
			sql.setParam("recordMode", MemberChangeRecordMode.WELFARE_MEMBER.getCode())
					.setParam("changeUnitAuditing",MemberChangeAuditHandle.SCHOOL.getCode())
					.setParam("changeUnitError",65);
			// $states is spliced into IN(...) as raw text, so joining the one-element list yields
			// "1050".
			sql.setVar("states", Joiner.on(",").join(List.of(1050)));

			CndPlus cnd = CndPlus.create();
			// member filter: null or 1 adds nothing, and 2 keeps normal members. 3 keeps users
			// whose member value is null or not normal. Any other value adds nothing.
			if (null != member && member != 1) {
				if(2 == member){
					cnd.and("u.member","=", MemberMode.NORMAL.getCode());
				}else if(3 == member){
					SqlExpressionGroup group = new SqlExpressionGroup();
					group.or("u.member","is", null);
					group.or("u.member","!=", MemberMode.NORMAL.getCode());
					cnd.and(group);
				}
			}
			// changed filter: null or 0 adds nothing, and 1 keeps users who have a history row.
			// Any other value keeps only users without one.
			if (null != changed && changed != 0) {
                if (changed == 1) {
                    cnd.and(new Static("his.loginname is not null"));
                } else {
                    cnd.and(new Static("his.loginname is null"));
                }
            }
			// Sort keys are added in this sequence, mixed in with the filters: unitid, then
			// pageForm, then his.changeTime descending, then u.userState.
			cnd.asc("unitid");
			// welfareMember filter: 1 keeps NORMAL. 2 keeps users whose value is null or NONE.
			// Null and any other value add no filter.
			if (null != welfareMember && welfareMember == 1) {
				cnd.and("u.welfareMember", "=", WelfareMemberMode.NORMAL.getCode());
			} else if (null != welfareMember && welfareMember == 2) {
				SqlExpressionGroup group = new SqlExpressionGroup();
				group.or("u.welfareMember", "=", null).or("u.welfareMember", "=", WelfareMemberMode.NONE.getCode());
				cnd.and(group);
			}
			WelfareFeature.Condition.judgmentAuthority(cnd, "u");
			cnd.and(pageForm);
			cnd.desc("his.changeTime");
			cnd.asc("u.userState");
			pageParam.participate(cnd, "u");
			// The date range applies only when both ends are given. Both values are escaped and
			// compared against the date part of changeTime, inclusive at each end.
			if (Lang.notNull(changeDateBefore, changeDateEnd)) {
				cnd.and(new Static(String.format("Date(his.changeTime) >= '%s' and Date(his.changeTime) <= '%s'", Sqls.escapeSqlFieldValue(changeDateBefore), Sqls.escapeSqlFieldValue(changeDateEnd))));
			}
			// An empty changeType adds no condition.
			cnd.andExcludeEmpty("his.changeType","=",changeType);
			sql.setCondition(cnd);
			return welfareMemberService.list(pageForm, sql);
	}


	@At
	@ViReturn
	public Object getChangeNumber(String changeDateBefore, String changeDateEnd, PageForm pageForm, WelfareFeature.Condition.PageParam pageParam,String changeType, Integer welfareMember, Integer member, Integer changed) {
		// All three subqueries share one $condition. The second and third append "AND ..." right
		// after it, so the condition must already open a WHERE clause.
		Sql sql = Sqls.create(
				"SELECT\n" +
						"\t(\n" +
						"\tSELECT\n" +
						"\t\tCOUNT( 1 )\n" +
						"\tFROM\n" +
						"\t\t`user` u\n" +
						"\t\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
						"\t\tLEFT JOIN welfare_member_apply_record_latest wmar ON wmar.userId = u.id\n" +
						"\t\tLEFT JOIN member_change_record_latest mcr ON mcr.userId = u.id\n" +
						"\t\tLEFT JOIN audit_state state ON wmar.stateId = state.stateId\n" +
						"\t\tLEFT JOIN audit_state mcr_state ON mcr_state.stateId = mcr.stateId\n" +
						"\t\t$condition\n" +
						"\t) `all`,\n" +
						"\t(\n" +
						"\tSELECT\n" +
						"\t\tCOUNT( 1 )\n" +
						"\tFROM\n" +
						"\t\t`user` u\n" +
						"\t\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
						"\t\tLEFT JOIN welfare_member_apply_record_latest wmar ON wmar.userId = u.id\n" +
						"\t\tLEFT JOIN member_change_record_latest mcr ON mcr.userId = u.id\n" +
						"\t\tLEFT JOIN audit_state state ON wmar.stateId = state.stateId\n" +
						"\t\tLEFT JOIN audit_state mcr_state ON mcr_state.stateId = mcr.stateId\n" +
						"\t\t$condition\n" +
						"\t\tAND his.loginname IS NOT NULL\n" +
						"\t) have,\n" +
						"\t(\n" +
						"\tSELECT\n" +
						"\t\tCOUNT( 1 )\n" +
						"\tFROM\n" +
						"\t\t`user` u\n" +
						"\t\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
						"\t\tLEFT JOIN welfare_member_apply_record_latest wmar ON wmar.userId = u.id\n" +
						"\t\tLEFT JOIN member_change_record_latest mcr ON mcr.userId = u.id\n" +
						"\t\tLEFT JOIN audit_state state ON wmar.stateId = state.stateId\n" +
						"        LEFT JOIN audit_state mcr_state ON mcr_state.stateId = mcr.stateId\n" +
						"        $condition\n" +
						"        AND his.loginname IS NULL\n" +
						"\t) `no`\n");
		CndPlus cnd = CndPlus.create();
		// The always-true term keeps the condition non-empty, so $condition renders a WHERE clause
		// even when no filter is chosen. The appended "AND his.loginname ..." then stays valid
		// SQL.
		cnd.and("1","=",1);
		if (null != member && member != 1) {
			if(2 == member){
				cnd.and("u.member","=", MemberMode.NORMAL.getCode());
			}else if(3 == member){
				SqlExpressionGroup group = new SqlExpressionGroup();
				group.or("u.member","is", null);
				group.or("u.member","!=", MemberMode.NORMAL.getCode());
				cnd.and(group);
			}
		}
		if (null != welfareMember && welfareMember == 1) {
			cnd.and("u.welfareMember", "=", WelfareMemberMode.NORMAL.getCode());
		} else if (null != welfareMember && welfareMember == 2) {
			SqlExpressionGroup group = new SqlExpressionGroup();
			group.or("u.welfareMember", "=", null).or("u.welfareMember", "=", WelfareMemberMode.NONE.getCode());
			cnd.and(group);
		}

		// The filters here mirror pageData minus the sort keys, so the counts describe the same
		// rows the list shows.
		WelfareFeature.Condition.judgmentAuthority(cnd, "u");
		cnd.and(pageForm);
		pageParam.participate(cnd, "u");
		if (Lang.notNull(changeDateBefore, changeDateEnd)) {
			cnd.and(new Static(String.format("Date(his.changeTime) >= '%s' and Date(his.changeTime) <= '%s'", Sqls.escapeSqlFieldValue(changeDateBefore), Sqls.escapeSqlFieldValue(changeDateEnd))));
		}
		cnd.andExcludeEmpty("his.changeType","=",changeType);
		sql.setCondition(cnd);
		// Returns one row with the columns all, have and no. With identical filters, all equals
		// have plus no.
		return welfareMemberService.fetch(sql);
	}

	@At
	@ViReturn
	public Object historyUsers(String loginname) {
		return historyUserService.historyUsers(loginname);
	}

	@At
	@ViReturn
	public Object joinWelfareMember(String[] userIds) {
		// Each user id is wrapped in a new application record that has only userId set. The whole
		// list goes to the CREATE step with no audit.
		WelfareMemberApplyAuditHandle.CREATE.next(Arrays.stream(userIds).map(v -> new WelfareMemberApplyRecord().setUserId(v)).collect(Collectors.toList()),null);
		return null;
	}


	@At
	@ViReturn
	public Object change(MemberChangeRecord record) {
		// The mode is forced to welfare member whatever the client sent.
		record.setRecordMode(MemberChangeRecordMode.WELFARE_MEMBER.getCode());
		// When judgmentAuthority holds, the origin is SCHOOL and the record passes the SCHOOL
		// step. Otherwise the origin is UNION and it passes the UNION step. The result of CREATE
		// is reassigned so the next step works on the record that CREATE returned.
		if (WelfareFeature.judgmentAuthority()) {
			record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
			record = MemberChangeAuditHandle.CREATE.next(record,null);
			MemberChangeAuditHandle.SCHOOL.next(record,new Audit().setAuditPass(true));
		}else{
			record.setApplyOrigin(MemberChangeOrigin.UNION.getCode());
			record = MemberChangeAuditHandle.CREATE.next(record,null);
			MemberChangeAuditHandle.UNION.next(record,new Audit().setAuditPass(true));
		}
		return null;
	}


}
