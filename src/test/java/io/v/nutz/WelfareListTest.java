/*
 * End-to-end tests of the distribution list. They cover the list page and its per-union
 * visibility; adding, deleting, moving and marking entries received; the per-unit summary; a
 * user's own welfare page; and the Word and Excel exports. Each test starts from the fixture
 * loaded in lists, and exports are parsed back with Apache POI to check their text, pictures and
 * rows.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.util.List;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

/**
 * 发放名单、名单汇总、我的福利与名单导出
 */
public class WelfareListTest extends WelfareTestBase {

    /**
     * Data URL of a PNG stored as every signature; tests compare it verbatim and count the
     * pictures in the exported docx.
     */
    static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * 自选项目 pf（邮寄到个人、需签名）与非自选项目 pn，名单为 u1、u2（机关工会）与 u3（理学院工会）；u1 选了大米和食用油，
     * 另在去年的自选项目 pq 选了粽子并签名
     */
    @Before
    public void lists() {
        dao.execute(Sqls.create("""
                INSERT INTO welfare_project (id, year, name, gift, provideTimeStart, flexible, provideMode, signMode) VALUES
                    ('pf', 2026, '春节慰问', NULL, '2026-12-01', 1, 2, 2), ('pn', 2026, '中秋慰问', '月饼', '2026-09-01', 0, 1, 1),
                    ('pq', 2025, '端午慰问', NULL, '2025-06-01', 1, 2, 2)"""));
        // Subject rows are inserted positionally as id, projectId, subjectName, subjectType.
        dao.execute(Sqls.create("INSERT INTO welfare_project_subject VALUES ('s1', 'pf', '礼品', 1), ('s2', 'pq', '礼品', 1)"));
        dao.execute(Sqls.create("INSERT INTO welfare_project_subject_option (id, subjectId, optionName, optionSort) VALUES ('o1', 's1', '大米', 1), ('o2', 's1', '食用油', 2), ('o3', 's2', '粽子', 1)"));
        dao.execute(Sqls.create("""
                INSERT INTO welfare_list (id, projectId, userId, welfareUnitId, isReceive) VALUES
                    ('l1', 'pf', 'u1', 'gh1', 0), ('l2', 'pf', 'u2', 'gh1', 0), ('l3', 'pf', 'u3', 'gh2', 0), ('l4', 'pn', 'u1', 'gh1', 0)"""));
        // u1 has two pf selections, so joins on selections give two rows for u1 that the queries
        // must merge; x4 belongs to pq and must not show under pf.
        dao.execute(Sqls.create("INSERT INTO welfare_project_user_selection (id, welfareId, selectUserId, selectOptionId, receiveAddress, userSign) VALUES "
                + "('x1', 'pf', 'u1', 'o1', '北京路1号', @sign), ('x2', 'pf', 'u1', 'o2', '北京路1号', @sign), ('x4', 'pq', 'u1', 'o3', '上海路2号', @sign)").setParam("sign", SIGN));
    }

    static List<NutMap> list(HttpClient client, String projectId) throws Exception {
        // Returns the first page, up to 20 rows, of a project's list as maps.
        return post(client, "/platform/welfare/list/mange/pageData", "projectId", projectId, "pageSize", "20").getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    @Test
    public void pageDataShowsChoicesAndAUnionUserOnlyItsOwnUnion() throws Exception {
        List<NutMap> rows = list(admin(), "pf");
        // Rows come in staff-number order, and u1's two choices are joined with a comma in
        // gist_list.
        assertEquals(List.of("t001", "t002", "t003"), rows.stream().map(r -> r.getString("loginname")).toList());
        assertEquals("大米,食用油", rows.get(0).getString("gist_list"));
        assertEquals("北京路1号", rows.get(0).getString("receiveAddress"));
        assertEquals(SIGN, rows.get(0).getString("userSign"));
        // gh1admin sees only gh1 members, so u3 in gh2 is hidden.
        assertEquals(List.of("t001", "t002"), list(login("gh1admin", "123456"), "pf").stream().map(r -> r.getString("loginname")).toList());
        // For a project that is not self-chosen, gist_list shows the project's gift.
        assertEquals("月饼", list(admin(), "pn").get(0).getString("gist_list"));
    }

    @Test
    public void entriesAreJoinedDeletedMovedAndReceived() throws Exception {
        HttpClient admin = admin();
        // u4 is not in the fixture list; once joined, its welfare unit is taken from the user's
        // record, here gh2.
        post(admin, "/platform/welfare/list/mange/joinWelfareList", "userIds", "u4", "projectId", "pf");
        NutMap u4 = list(admin, "pf").stream().filter(r -> r.getString("id").equals("u4")).findFirst().get();
        assertEquals("gh2", u4.getString("realWelfareUnitId"));
        post(admin, "/platform/welfare/list/mange/delete", "listId", u4.getString("listId"));
        // Moves the first row's entry, u1's, to gh2.
        post(admin, "/platform/welfare/list/mange/editWelfareUnit", "listId", list(admin, "pf").get(0).getString("listId"), "welfareUnitId", "gh2");
        // Marks only u2 received. With u4's entry already deleted, this leaves u1:gh2:0, u2:gh1:1,
        // u3:gh2:0.
        post(admin, "/platform/welfare/list/mange/doWholeReceive", "id", "pf", "choices", "[\"u2\"]");
        assertEquals(List.of("u1:gh2:0", "u2:gh1:1", "u3:gh2:0"), dao.query("welfare_list", Cnd.where("projectId", "=", "pf").asc("userId")).stream()
                .map(r -> r.getString("userId") + ":" + r.getString("welfareUnitId") + ":" + r.getInt("isReceive")).toList());
    }

    @Test
    public void summaryCountsTheListPerWelfareUnit() throws Exception {
        List<NutMap> rows = post(admin(), "/platform/welfare/list/summary/pageData", "projectId", "pf").getAs("data", NutMap.class).getList("list", NutMap.class);
        // pf's list has u1 and u2 under gh1 and u3 under gh2, giving counts 2 and 1.
        assertEquals(List.of("机关工会:2", "理学院工会:1"), rows.stream().map(r -> r.getString("welfareUnitName") + ":" + r.getInt("number")).toList());
    }

    @Test
    public void mineShowsTheUsersOwnProjectsWithWhatTheyChose() throws Exception {
        List<NutMap> rows = post(login("t001", "123456"), "/platform/welfare/mine/pageData").getAs("data", NutMap.class).getList("list", NutMap.class);
        // t001 (u1) is listed on pf and pn only; the pq selection has no list row, so it adds no
        // third row.
        assertEquals(2, rows.size());
        NutMap flexible = rows.stream().filter(r -> r.getString("projectId").equals("pf")).findFirst().get();
        assertEquals("北京路1号", flexible.getString("receiveAddress"));
        // Sorted, because the order of the joined names is not part of what is asserted.
        assertEquals(List.of("大米", "食用油"), List.of(flexible.getString("gist_list").split(",")).stream().sorted().toList());
        assertEquals("月饼", rows.stream().filter(r -> r.getString("projectId").equals("pn")).findFirst().get().getString("gist_list"));
    }

    @Test
    public void exportWelfareListWritesADocxPerUnitWithThisProjectsSignatures() throws Exception {
        XWPFDocument doc = docx("pf");
        String text = new XWPFWordExtractor(doc).getText();
        // The docx groups people by union and then by unit: 机关工会 holds 2 people, one of them in
        // 校办.
        assertTrue(text, text.contains("机关工会（共2人）") && text.contains("单位：校办（1人）") && text.contains("数学系") && text.contains("李四"));
        // pf yields exactly one picture even though u1 has two signed pf rows and a signed pq row;
        // pn needs no signature, so it has none.
        assertEquals(1, doc.getAllPictures().size());
        assertEquals(0, docx("pn").getAllPictures().size());
    }

    /**
     * Downloads the Word export as admin and parses the bytes.
     */
    static XWPFDocument docx(String projectId) throws Exception {
        return new XWPFDocument(new ByteArrayInputStream(send(admin(), "/platform/welfare/common/exportWelfareList", "projectId", projectId).body()));
    }

    @Test
    public void exportsTheSummaryTheListAndTheChoices() throws Exception {
        HttpClient admin = admin();
        byte[] xls = send(admin, "/platform/welfare/common/exportWelfareListSummary", "projectId", "pf").body();
        // The summary is an old-format .xls file, recognised by its OLE2 signature.
        assertEquals(FileMagic.OLE2, FileMagic.valueOf(xls));
        List<String> summary = rows(xls);
        assertTrue(summary.toString(), summary.get(1).startsWith("部门工会,教职工,未起薪人员") && summary.get(1).endsWith("离退休人员,合计"));
        // In 机关工会's row, two person-type columns hold 1 each and the final 合计 column is 2.
        assertEquals("机关工会,1,0,0,0,0,0,0,1,2", summary.get(2));
        assertEquals(4, rows(send(admin, "/platform/welfare/common/doExportWelfare", "projectId", "pf").body()).size());
        List<String> union = rows(send(login("gh1admin", "123456"), "/platform/welfare/common/doExportWelfare", "projectId", "pf").body());
        // Trailing commas left by empty cells are stripped before the title and header rows are
        // compared.
        assertEquals(List.of("机关工会名单", "工号,姓名,人员类型,在职状态,所属工会,所属单位,所属校区"), union.subList(0, 2).stream().map(r -> r.replaceAll(",+$", "")).toList());
        // Title, header and gh1's two people.
        assertEquals(4, union.size());
        List<String> receive = rows(send(admin, "/platform/welfare/common/exportReceive", "projectId", "pf").body());
        // u1's choices appear in optionSort order joined by '、'. u3 chose nothing but still
        // appears, with an empty option and address.
        assertTrue(receive.toString(), receive.contains("t001,张三,jzg,在职,机关工会,校办,大米、食用油,北京路1号") && receive.contains("t003,王五,jzg,在职,理学院工会,数学系,,"));
    }
}
