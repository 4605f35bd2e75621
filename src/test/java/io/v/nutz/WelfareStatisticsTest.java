package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

/**
 * 单个项目的统计、导出、快递单号与未选提醒；数据同 WelfareListTest，另有 u3 选了大米，u2 未选
 */
public class WelfareStatisticsTest extends WelfareTestBase {

    static final String SINGLE = "/platform/welfare/project/statistics/single/";

    @Before
    public void selections() {
        new WelfareListTest().lists();
        dao.execute(Sqls.create("INSERT INTO welfare_project_user_selection (id, welfareId, selectUserId, selectOptionId, receiveAddress) VALUES ('x3', 'pf', 'u3', 'o1', '南京路3号')"));
    }

    @Test
    public void countsChoicesPerUnionAndExportsThem() throws Exception {
        HttpClient admin = admin();
        NutMap data = post(admin, SINGLE + "pageData", "projectId", "pf").getAs("data", NutMap.class);
        assertEquals(List.of("大米:o1", "食用油:o2"), data.getList("tableColumn", NutMap.class).stream().map(c -> c.getString("label") + ":" + c.getString("prop")).toList());
        assertEquals(List.of("机关工会:1:1", "理学院工会:1:0"), data.getList("tableList", NutMap.class).stream().map(r -> r.getString("welfareUnitName") + ":" + r.getInt("o1") + ":" + r.getInt("o2")).toList());
        assertEquals(List.of("春节慰问", "中秋慰问"), post(admin, SINGLE + "welfareProjectList", "year", "2026").getList("data", NutMap.class).stream().map(p -> p.getString("name")).toList());
        List<String> rows = rows(send(admin, SINGLE + "exportByUnion", "projectId", "pf", "welfareUnitCode", "002").body());
        assertEquals(List.of("理学院工会统计名单", "福利单位,福利单位编码,大米,食用油", "理学院工会,002,1,0"), rows.subList(0, 3).stream().map(r -> r.replaceAll(",+$", "")).toList());
    }

    @Test
    public void listsWhoChoseAndWhoDidNotPerUnion() throws Exception {
        HttpClient admin = admin();
        List<NutMap> chose = post(admin, SINGLE + "receivePageData", "projectId", "pf").getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(List.of("t001:大米、食用油", "t003:大米"), chose.stream().map(r -> r.getString("loginName") + ":" + r.getString("optionName")).toList());
        assertEquals(List.of("t002"), post(admin, SINGLE + "unclaimedData", "projectId", "pf", "welfareUnitCode", "001").getList("data", NutMap.class).stream().map(r -> r.getString("loginName")).toList());
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(send(admin, SINGLE + "exportReceiveDetail", "projectId", "pf", "flag", "true").body()))) {
            assertEquals("t003", book.getSheet("理学院工会").getRow(2).getCell(0).getStringCellValue());
            assertEquals("t001", book.getSheet("机关工会").getRow(2).getCell(0).getStringCellValue());
        }
        assertTrue(rows(send(admin, SINGLE + "exportReceiveDetail", "projectId", "pf", "flag", "false").body()).get(2).startsWith("t002,李四,机关工会,人事处,13800000002"));
        List<String> sheet = rows(send(admin, SINGLE + "exportReceiveDetailByUnionIdWord", "projectId", "pf", "welfareUnitId", "gh1").body());
        assertEquals("机关工会春节慰问签收表", sheet.get(0).replaceAll(",+$", ""));
        assertTrue(sheet.toString(), sheet.contains("1,张三,√,√,") && sheet.contains("2,李四,,,"));
        dao.execute(Sqls.create("UPDATE sys_user SET unionid = NULL WHERE id = 'u3'"));
        AppContext.getDefault().getConf().set("welfare.unit.mode", "UNIT");
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(send(admin, SINGLE + "exportReceiveDetail", "projectId", "pf", "flag", "true").body()))) {
            assertEquals("t003", book.getSheet("数学系").getRow(2).getCell(0).getStringCellValue());
        } finally {
            AppContext.getDefault().getConf().set("welfare.unit.mode", "UNION");
        }
    }

    @Test
    public void shopExportZipsOneWorkbookPerOption() throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(send(admin(), SINGLE + "shopExport", "projectId", "pf").body()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName() + ":" + (rows(zip.readAllBytes()).size() - 1));
            }
        }
        assertEquals(List.of("大米.xlsx:2", "食用油.xlsx:1"), entries.stream().sorted().toList());
    }

    @Test
    public void courierNumbersAreImportedFromTheTemplate() throws Exception {
        HttpClient admin = admin();
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        try (Workbook template = WorkbookFactory.create(new ByteArrayInputStream(send(admin, SINGLE + "downLoadExpressTemplate").body()))) {
            Row row = template.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue("t001");
            row.createCell(1).setCellValue("SF1001");
            template.write(filled);
        }
        dao.execute(Sqls.create("UPDATE welfare_project_user_selection SET courierNumber = 'SF3' WHERE id = 'x3'"));
        assertEquals("请上传xls,xlsx文件", upload(admin, SINGLE + "importCourierNumber", "a.txt", filled.toByteArray(), "projectId", "pf").getString("msg"));
        assertEquals("导入成功", upload(admin, SINGLE + "importCourierNumber", "a.xlsx", filled.toByteArray(), "projectId", "pf").getString("msg"));
        assertEquals(Arrays.asList("SF1001", "SF1001", null), dao.query("welfare_project_user_selection", Cnd.where("selectUserId", "=", "u1").asc("welfareId")).stream().map(r -> r.getString("courierNumber")).toList());
        assertEquals("SF3", dao.fetch("welfare_project_user_selection", Cnd.where("id", "=", "x3")).getString("courierNumber"));
        try (Workbook blank = WorkbookFactory.create(new ByteArrayInputStream(filled.toByteArray()))) {
            blank.getSheetAt(0).getRow(1).getCell(1).setCellValue(" ");
            filled.reset();
            blank.write(filled);
        }
        assertEquals("工号和快递单号不能为空", upload(admin, SINGLE + "importCourierNumber", "b.xlsx", filled.toByteArray(), "projectId", "pf").getString("msg"));
    }

    @Test
    public void sendMsgRemindsThoseWhoDidNotChooseThroughThePlatform() throws Exception {
        assertEquals(0, post(admin(), SINGLE + "sendMsg", "projectId", "pf").getInt("code"));
        String received = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18090/msg")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(received, received.contains("{\"touser\":\"t002\"}") && received.contains("wechat_enterprise"));
    }
}
