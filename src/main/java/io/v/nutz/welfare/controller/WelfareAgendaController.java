/*
 * Builds the dashboard to-do entries for the welfare audit queues as JSON. There are two entries,
 * and each carries an icon, a label, a pending count and a target url. Users who have neither of
 * the listed roles get an empty list. Both counts come from raw SQL run through the member
 * service.
 */
package io.v.nutz.welfare.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.welfare.service.WelfareMemberService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/welfare/agenda")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class WelfareAgendaController {

	@Inject
	private WelfareMemberService service;

	@Inject
	private Vi vi;

	@At
	@ViReturn
	public Object getAgenda() {
		List<NutMap> list = new ArrayList<>();
		// hasAnyRoles takes one comma-separated string of role names. An empty list, not null, is
		// returned so the client still receives a JSON array.
		if(!ShiroUtil.hasAnyRoles("flwyh01,sysadmin"))
			return list;

		// 福利会员审核
		int welfareMemberAuditNumber = service.count(Sqls.create("SELECT count(1) from welfare_member_apply_record WHERE stateId = @state").setParam("state", 1000));
		// The icon is looked up by the same path that is used as the url, so the icon matches the
		// menu item the entry links to.
		list.add(new NutMap().addv("iconClass",vi.getIconByPath("/platform/welfare/member/audit/school")).addv("label","福利会员审核").addv("number",welfareMemberAuditNumber).addv("url","/platform/welfare/member/audit/school"));

		// 福利会员变更审核
		int welfareMemberChangeAuditNumber = service.count(Sqls.create("SELECT count(1) from member_change_record WHERE recordMode = @mode and stateId = @state").setParam("mode", MemberChangeRecordMode.WELFARE_MEMBER.getCode()).setParam("state", MemberChangeAuditHandle.SCHOOL.getCode()));
		// The count above only includes welfare-member change records whose state equals the code
		// of the MemberChangeAuditHandle.SCHOOL step.
		list.add(new NutMap().addv("iconClass",vi.getIconByPath("/platform/welfare/member/change/audit")).addv("label","福利会员变更审核").addv("number",welfareMemberChangeAuditNumber).addv("url","/platform/welfare/member/change/audit"));
		return list;
	}

}
