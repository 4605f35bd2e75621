package io.v.nutz;

import static org.junit.Assert.assertEquals;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;

import io.v.nutz.welfare.model.template.WelfareMemberTemp;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * 福利会员：公共接口、会员管理、调整、申请审核、变更审核与待办
 */
public class WelfareMemberTest extends WelfareTestBase {

    static List<String> values(List<NutMap> rows, String key) {
        return rows.stream().map(r -> r.getString(key)).toList();
    }

    static List<NutMap> page(HttpClient client, String path, String... kv) throws Exception {
        return post(client, path, kv).getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    static List<String> welfareMembers() {
        return dao.query("sys_user", Cnd.where("welfareMember", "=", 1).asc("id")).stream().map(r -> r.getString("id")).toList();
    }

    static List<String> states() {
        return dao.query("member_change_record", Cnd.orderBy().asc("userId")).stream().map(r -> r.getString("userId") + ":" + r.getInt("stateId")).toList();
    }

    @Test
    public void commonJobsListUnitsAndJoinOrKickMembers() throws Exception {
        HttpClient admin = admin();
        assertEquals(List.of("机关工会", "理学院工会"), values(post(admin, "/platform/welfare/common/welfareUnit").getList("data", NutMap.class), "welfareUnitName"));
        assertEquals(List.of("数学系"), values(post(admin, "/platform/welfare/common/componentUnit", "unitId", "gh2").getList("data", NutMap.class), "name"));
        assertEquals(List.of("校办", "人事处"), values(post(login("gh1admin", "123456"), "/platform/welfare/common/componentUnit", "unitId", "gh2").getList("data", NutMap.class), "name"));
        post(admin, "/platform/welfare/common/joinWelfareMember", "userIds", "u4");
        post(admin, "/platform/welfare/common/kickWelfareMember", "userIds", "u1");
        assertEquals(List.of("u2", "u3", "u4"), welfareMembers());
        assertEquals(List.of("jzg", "ltx"), values(post(admin, "/platform/welfare/common/getPersonTypeListGroupByWelfare").getList("data", NutMap.class), "personType").stream().sorted().toList());
    }

    @Test
    public void memberMangeFiltersEditsCampusAndImports() throws Exception {
        HttpClient admin = admin();
        assertEquals(List.of("t003"), values(page(admin, "/platform/welfare/member/mange/pageData", "unionId", "gh2"), "loginname"));
        post(admin, "/platform/welfare/member/mange/batchEdit", "users", "[{\"id\":\"u1\",\"campusId\":\"xq1\"}]");
        assertEquals("主校区", page(admin, "/platform/welfare/member/mange/pageData", "keyword", "张").get(0).getString("campusName"));
        WelfareMemberTemp temp = new WelfareMemberTemp();
        temp.setLoginName("t004");
        temp.setWelfarePayType("工资代扣");
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        ExcelExportUtil.exportExcel(new ExportParams(), WelfareMemberTemp.class, new ArrayList<>(List.of(temp))).write(xls);
        assertEquals(0, upload(admin, "/platform/welfare/member/mange/importMember", "member.xls", xls.toByteArray()).getInt("code"));
        assertEquals(List.of("u4"), welfareMembers());
    }

    @Test
    public void adjustmentFiltersHistoryAndApplicationsAuditedBySchool() throws Exception {
        HttpClient admin = admin();
        String adjustment = "/platform/welfare/member/adjustment/";
        assertEquals(List.of("t001"), values(page(admin, adjustment + "pageData", "changed", "1", "welfareMember", "0", "changeType", "调入"), "loginname"));
        assertEquals(List.of("gh1admin", "t004"), values(page(admin, adjustment + "pageData", "changed", "2", "welfareMember", "2", "member", "2"), "loginname"));
        NutMap number = post(admin, adjustment + "getChangeNumber", "welfareMember", "1").getAs("data", NutMap.class);
        assertEquals("3,1,2", number.getInt("all") + "," + number.getInt("have") + "," + number.getInt("no"));
        assertEquals(List.of("调入", "调出"), values(post(admin, adjustment + "historyUsers", "loginname", "t001").getList("data", NutMap.class), "changeType"));
        post(admin, adjustment + "joinWelfareMember", "userIds", "u4", "userIds", "ua");
        List<NutMap> applies = page(admin, "/platform/welfare/member/audit/school/pageData");
        assertEquals(List.of("gh1admin", "t004"), values(applies, "loginname").stream().sorted().toList());
        post(admin, "/platform/welfare/member/audit/school/audit", "applyIds", applies.get(0).getString("applyId"), "applyIds", applies.get(1).getString("applyId"), "flag", "false");
        assertEquals("1050:true", page(admin, adjustment + "pageData", "changed", "0", "welfareMember", "2", "unionId", "gh2").stream().map(r -> r.getInt("stateId") + ":" + r.getBoolean("apply")).findFirst().get());
        post(admin, adjustment + "joinWelfareMember", "userIds", "u4");
        post(admin, "/platform/welfare/member/audit/school/audit", "applyIds", page(admin, "/platform/welfare/member/audit/school/pageData").get(0).getString("applyId"), "flag", "true");
        assertEquals(List.of("u1", "u2", "u3", "u4"), welfareMembers());
    }

    @Test
    public void changesApplyAtOnceForTheSchoolAndAfterTheSchoolAuditForAUnion() throws Exception {
        HttpClient admin = admin();
        String[] move = {"currentUnitId", "dw3", "currentUnionId", "gh2", "type", "1"};
        post(admin, "/platform/welfare/member/adjustment/change", "userId", "u1", move[0], move[1], move[2], move[3], move[4], move[5]);
        assertEquals("dw3", dao.fetch("sys_user", Cnd.where("id", "=", "u1")).getString("unitid"));
        HttpClient union = login("gh1admin", "123456");
        post(union, "/platform/welfare/member/adjustment/change", "userId", "u2", move[0], move[1], move[2], move[3], move[4], move[5]);
        post(union, "/platform/welfare/member/adjustment/change", "userId", "ua", move[0], move[1], move[2], move[3], move[4], move[5]);
        List<NutMap> waiting = page(admin, "/platform/welfare/member/change/audit/pageData", "audit", "true", "source", "2", "welfareUnit", "gh1");
        assertEquals(List.of("gh1admin:机关工会:理学院工会", "t002:机关工会:理学院工会"), waiting.stream().map(r -> r.getString("loginname") + ":" + r.getString("originUnionName") + ":" + r.getString("currentUnionName")).sorted().toList());
        assertEquals(List.of("u1:70", "u2:60", "ua:60"), states());
        assertEquals(3, page(admin, "/platform/welfare/member/change/audit/pageData").size());
        for (NutMap record : waiting) {
            post(admin, "/platform/welfare/member/change/audit/doAudit", "recordId", record.getString("id"), "auditPass", String.valueOf(record.getString("userId").equals("u2")));
        }
        assertEquals(List.of("u1:gh2", "u2:gh2", "u3:gh2", "u4:gh2", "ua:gh1"), dao.query("sys_user", Cnd.where("id", "<>", "admin").asc("id")).stream().map(r -> r.getString("id") + ":" + r.getString("unionid")).toList());
        assertEquals(List.of("u1:70", "u2:70", "ua:65"), states());
    }

    @Test
    public void agendaCountsForTheSchoolAndNothingForOthers() throws Exception {
        HttpClient admin = admin();
        post(admin, "/platform/welfare/member/adjustment/joinWelfareMember", "userIds", "u4");
        post(login("gh1admin", "123456"), "/platform/welfare/member/adjustment/change", "userId", "u2", "currentUnitId", "dw3", "currentUnionId", "gh2");
        List<NutMap> agenda = post(admin, "/platform/welfare/agenda/getAgenda").getList("data", NutMap.class);
        assertEquals(List.of("福利会员审核:1:el-icon-s-check", "福利会员变更审核:1:el-icon-finished"), agenda.stream().map(a -> a.getString("label") + ":" + a.getInt("number") + ":" + a.getString("iconClass")).toList());
        assertEquals(0, post(login("gh1admin", "123456"), "/platform/welfare/agenda/getAgenda").getList("data", NutMap.class).size());
    }
}
