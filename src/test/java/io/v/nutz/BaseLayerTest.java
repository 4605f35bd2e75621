/*
 * Tests the shared web layer through the platform endpoints: login checks, the code/msg/data
 * result wrapper, rejection of blank required parameters, paging with empty filters, and that each
 * page's HTML loads. Requests go through the admin, login, post and send helpers of
 * WelfareTestBase.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

/**
 * 登录、结果包装、必填参数、分页与页面
 */
public class BaseLayerTest extends WelfareTestBase {

    @Test
    public void refusesWithoutLoginAndWrapsResultAfterLogin() throws Exception {
        HttpClient anonymous = HttpClient.newHttpClient();
        for (String path : List.of("welfare/project/mange/pageData", "welfare/project/statistics/single/unclaimedData", "welfare/project/statistics/single/exportReceiveDetail")) {
            // Without a session, every listed path answers with a 302 redirect.
            assertEquals(path, 302, send(anonymous, "/platform/" + path, "projectId", "pf").statusCode());
        }
        NutMap result = post(admin(), "/platform/welfare/project/mange/pageData");
        assertEquals(0, result.getInt("code"));
        assertEquals(0, result.getAs("data", NutMap.class).getInt("totalCount"));
        // A wrong password leaves the client without a session, so the same call redirects.
        assertEquals(302, send(login("admin", "wrong"), "/platform/welfare/project/mange/pageData").statusCode());
        HttpClient plain = login("t001", "123456");
        // A logged-in ordinary user calling an admin action gets a loginStatus header of
        // unauthorized instead of the result.
        for (String path : List.of("member/mange/batchEdit", "member/mange/importMember", "member/audit/school/audit", "project/mange/save", "project/mange/delete", "project/mange/createList", "member/change/audit/doAudit")) {
            assertEquals(path, "unauthorized", send(plain, "/platform/welfare/" + path).headers().firstValue("loginStatus").orElse(""));
        }
    }

    @Test
    public void exceptionsAndBlankRequiredParametersBecomeErrorResults() throws Exception {
        // A recordId made only of spaces counts as missing, giving code 1 and a message that names
        // the parameter.
        NutMap required = post(admin(), "/platform/welfare/member/change/audit/doAudit", "recordId", " ");
        assertEquals(1, required.getInt("code"));
        assertTrue(required.getString("msg").contains("recordId"));
        // An empty id on delete is also turned into a code 1 result.
        assertEquals(1, post(admin(), "/platform/welfareMember/check/task/doDelete", "id", "").getInt("code"));
    }

    @Test
    public void pagesTheResultAndSkipsEmptyFilters() throws Exception {
        dao.execute(Sqls.create("INSERT INTO welfare_project (id, year, name, createdAt) VALUES ('p1', 2025, 'a', '2025-01-01'), ('p2', 2026, 'b', '2026-01-01'), ('p3', 2026, 'c', '2026-02-01')"));
        HttpClient admin = admin();
        // The empty year adds no filter, so all three projects count. Page 2 with size 2 holds
        // only the third row, p1, the earliest created.
        NutMap all = post(admin, "/platform/welfare/project/mange/pageData", "year", "", "pageSize", "2", "pageNumber", "2").getAs("data", NutMap.class);
        assertEquals(3, all.getInt("totalCount"));
        assertEquals("p1", ((NutMap) all.getList("list", NutMap.class).get(0)).getString("id"));
        // Year 2026 keeps p2 and p3, and the requested name ascending order gives b then c.
        NutMap year = post(admin, "/platform/welfare/project/mange/pageData", "year", "2026", "pageOrderName", "name", "pageOrderBy", "asc").getAs("data", NutMap.class);
        assertEquals(List.of("b", "c"), year.getList("list", NutMap.class).stream().map(m -> m.getString("name")).toList());
    }

    @Test
    public void everyPageOpens() throws Exception {
        HttpClient admin = admin();
        for (String page : List.of("welfare/list/mange", "welfare/list/summary", "welfare/member/adjustment", "welfare/member/audit/school", "welfare/member/change/audit",
                "welfare/member/mange", "welfare/mine", "welfare/project/mange", "welfareMember/check/school", "welfareMember/check/task", "welfareMember/check/union",
                "welfare/project/statistics/single")) {
            String html = new String(send(admin, "/platform/" + page).body(), StandardCharsets.UTF_8);
            // Each page must render a table element.
            assertTrue(page, html.contains("<table"));
        }
    }
}
