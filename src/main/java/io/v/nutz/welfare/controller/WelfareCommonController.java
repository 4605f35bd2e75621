/*
 * Serves authenticated JSON and file-download endpoints for a welfare program. The lookups cover
 * welfare units, school units, year-grouped project options and welfare members' person types, and
 * other endpoints add or remove welfare members in batches. Read endpoints build SQL with Nutz
 * Sqls, attach a CndPlus condition and run it through the injected member or project service to
 * get rows as maps. Export endpoints query rows and reshape them in memory, then set attachment
 * headers on the servlet response. They stream either a Word document rendered from a classpath
 * template or an Excel workbook built with EasyPOI. Some queries are narrowed by the caller's
 * authority or roles through WelfareFeature or ShiroUtil checks.
 */
package io.v.nutz.welfare.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.mode.WelfareMemberMode;
import io.v.nutz.welfare.mode.WelfareProvideMode;
import io.v.nutz.welfare.mode.WelfareUnitMode;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.service.WelfareProjectService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@RequiresAuthentication
@At("/platform/welfare/common")
public class WelfareCommonController {

    @Inject
    private MemberService       memberService;
    @Inject
    private WelfareProjectService projectService;
    @Inject
    private SysDictService sysDictService;


    /**
     * 福利使用部门
     */
    @At
    @ViReturn
    public Object welfareUnit() {
        // The active mode's enum name is lower-cased before binding, so rows match only if
        // welfareUnitMode holds that lower-case text.
        Sql sql = Sqls.create("SELECT * from welfare_unit WHERE welfareUnitMode = @mode")
                .setParam("mode", WelfareUnitMode.getMode().name().toLowerCase());
        return memberService.listMap(sql);
    }

    /**
     * 校部级单位
     */
    @At
    @ViReturn
    public Object componentUnit(String unitId) {
        // $condition is replaced by whatever the CndPlus renders once it is attached at the end of
        // the method, including the ordering.
        Sql sql = Sqls.create("SELECT * from sys_unit $condition");
        CndPlus cndPlus = CndPlus.create();
        if(WelfareFeature.judgmentAuthority()){
            // The mode's field names the sys_unit column that is filtered, so the requested unitId
            // is compared against that column.
            cndPlus.andExcludeEmpty(WelfareUnitMode.getMode().getField(),  "=", unitId);
        }else{
            // 无权限时只查当前用户所在单位
            String field = WelfareUnitMode.getMode().getField();
            // The current unit is turned into a property map and read with the same field name, so
            // that name must be both a column and a bean property; a missing property yields null.
            final Map<String, Object> bean = BeanUtil.beanToMap(Vi.getUnit());
            cndPlus.andExcludeEmpty(field, "=", bean.get(field));
        }


        cndPlus.asc("unitcode");
        sql.setCondition(cndPlus);
        return memberService.listMap(sql);
    }

    /**
     * 批量加入福利会员
     */
    @At
    @ViReturn
    public Object joinWelfareMember(String[] userIds) {
        // A null userIds array makes Arrays.stream throw NullPointerException before the mode is
        // called.
        WelfareMemberMode.joinWelfareMember(Arrays.stream(userIds).collect(Collectors.toList()));
        return null;
    }

    /**
     * 批量移出福利会员
     */
    @At
    @ViReturn
    public Object kickWelfareMember(String[] userIds) {
        // Same conversion as the join endpoint; only the WelfareMemberMode call differs.
        WelfareMemberMode.kickWelfareMember(Arrays.stream(userIds).collect(Collectors.toList()));
        return null;
    }



    /**
     * Builds two-level cascader options: each distinct project year is a parent, and that year's
     * projects are its children.
     */
    @At
    @ViReturn
    public Object welfareProjects() {
        List<NutMap> options = new ArrayList<NutMap>();
        List<WelfareProject> projects = projectService.query();
        // Years are deduplicated and sorted newest first. For example, two projects in one year
        // and one in an earlier year give two parents, the later year first. A null year throws
        // NullPointerException during sorting.
        List<Integer> years = projects.stream().map(WelfareProject::getYear).distinct().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        for (Integer year: years) {
            NutMap map = NutMap.NEW().addv("value", year).addv("label", year);
            // Children are ordered by provideTimeStart, latest first; each project needs a
            // non-null start time for the comparator.
            List<WelfareProject> projectList = projects.stream().filter(v -> v.getYear().equals(year)).sorted(Comparator.comparing(WelfareProject::getProvideTimeStart).reversed()).collect(Collectors.toList());
            // Besides value and label, each child carries the whole project under "v".
            map.addv("children", projectList.stream().map(v -> NutMap.NEW().addv("value", v.getId()).addv("label", v.getName()).addv("v", v)).collect(Collectors.toList()));
            options.add(map);
        }
        return options;
    }

    @At
    @Ok("void")
    public void exportWelfareList(String projectId,String personType, HttpServletResponse response) throws IOException {
        // The fetched project supplies the name, gift and start date used in the document and in
        // the file name.
        WelfareProject project = projectService.fetch(projectId);
        // The LEFT JOIN brings in the user's signature from the selection table; grouping by
        // vwl.id below keeps one row per user even when several selections match.
        Sql sql = Sqls.create("SELECT\n" +
                "\tvwl.*,\n" +
                "\twpus.userSign\n" +
                "FROM\n" +
                "\tview_welfare_list vwl\n" +
                "\tLEFT JOIN welfare_project_user_selection wpus ON wpus.selectUserId = vwl.id AND wpus.welfareId = vwl.projectId\n" +
                "$condition\n");
        CndPlus cnd = CndPlus.create();
        cnd.and("vwl.projectId", "=", projectId);
        cnd.and("vwl.unitid", "IS NOT", null);
        cnd.and("vwl.realWelfareUnitId", "IS NOT", null);
        // personType arrives as a JSON string array, for example ["a","b"], and becomes an IN
        // list; a blank value means no person-type filter.
        if(StrUtil.isNotBlank(personType)){
            cnd.and("vwl.personType", "in", Json.fromJsonAsArray(String.class, personType));
        }
        cnd.groupBy("vwl.id");
        cnd.asc("vwl.realWelfareUnitCode");
        // The authority rule is added to the same condition, after the fixed filters and ordering.
        WelfareFeature.Condition.judgmentAuthority(cnd);
        sql.setCondition(cnd);
        List<NutMap> welfareList = projectService.listMap(sql);
        Map v = new HashMap();
        List list = new ArrayList();
        // Rows are grouped by welfare unit name into a LinkedHashMap, so groups keep the SQL order
        // of realWelfareUnitCode. A null name makes groupingBy throw.
        Map<String, List<NutMap>> collect = welfareList.stream().collect(Collectors.groupingBy(x -> x.getString("realWelfareUnitName"), LinkedHashMap::new, Collectors.toList()));
        collect.forEach((welfareUnitName, welfareUnitUsers) -> {
            Map map = new HashMap();
            map.put("projectName", project.getName());
            map.put("welfareUnitName", welfareUnitName);
            map.put("peopleNumber", welfareUnitUsers.size());


            // Within one welfare unit, users are sorted by unitcode and then grouped by unitname,
            // so units appear in unit-code order.
            Map<String, List<NutMap>> unitCollect = welfareUnitUsers.stream().sorted(Comparator.comparing(x->x.getString("unitcode"))).collect(Collectors.groupingBy(x -> x.getString("unitname"), LinkedHashMap::new, Collectors.toList()));
            List units = new ArrayList();
            unitCollect.forEach((unitName, unitUsers) -> {
                unitUsers.forEach(user -> {
                    try {
                        // The stored signature value is replaced in place by Vi.getImg's result.
                        // If that call fails, the error is printed and the original value stays.
                        user.setv("userSign", Strings.isNotBlank(user.getString("userSign")) ? Vi.getImg(user.getString("userSign")): null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
                Map m = new HashMap();
                m.put("projectName", project.getName());
                m.put("welfareUnitName", welfareUnitName);
                m.put("unitName", unitName);
                m.put("peopleNumber", unitUsers.size());
                m.put("users", unitUsers);
                m.put("name", project.getGift());
                m.put("provideTime", DateUtil.format(project.getProvideTimeStart(), "yyyy-MM-dd"));
                // The counter restarts for each unit, so three users get index 1, 2 and 3.
                // AtomicInteger is used because the lambda can only capture an effectively final
                // local.
                AtomicInteger i = new AtomicInteger();
                unitUsers.forEach(unitUser -> {
                    i.getAndIncrement();
                    unitUser.setv("index", i.get());
                });

                units.add(m);
            });
            map.put("units", units);
            list.add(map);
        });
        // The template model nests list → welfare units → units → users; each unit map repeats the
        // project name, gift and start date for its own section.
        v.put("list", list);
        String fileName = project.getName() + "发放名单";
        response.addHeader("Content-Type", "application/octet-stream" );
        // The UTF-8 bytes of the name are re-read as ISO-8859-1, so every byte becomes one header
        // character and reaches the client unchanged.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"),"ISO-8859-1") + ".docx\"");

        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        // Binding "users" to HackLoopTableRenderPolicy makes the template repeat a table row for
        // each user map.
        Configure config = Configure.newBuilder().bind("users", policy).build();

        // Headers are set before rendering, because writing the body commits the response. Both
        // the stream and the template are closed by try-with-resources.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("templates/welfare/WelfareList.docx");
             XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            template.render(v, response.getOutputStream());
        }
    }

    @At
    @Ok("void")
    public void exportWelfareListSummary( String projectId, HttpServletResponse response) throws IOException {
        try {
            // The person-type columns come from the enabled children of the UserType dictionary,
            // ordered by location. If that dictionary is absent, the list stays empty.
            Sys_dict dict  = sysDictService.fetch(Cnd.where("code", "=", "UserType"));
            List<Sys_dict>userTypeDictList = dict == null? new ArrayList<>(): sysDictService.query(Cnd.where("parentId", "=", Strings.sNull(dict.getId())).and("disabled", "=", false).asc("location"));
            List<String> userTypeList = userTypeDictList.stream().map(Sys_dict::getCode).collect(Collectors.toList());
            Sql sql  = Sqls.create("SELECT\n" +
                    "\tunit.*,\n" +
                    "\tsum( 1 ) number,\n" +
                    "\t$temp_sql\n" +
                    "FROM\n" +
                    "\twelfare_unit unit\n" +
                    "\tLEFT JOIN welfare_list list ON unit.welfareUnitId = list.welfareUnitId\n" +
                    "\tLEFT JOIN `user` su ON su.id = list.userId\n" +
                    "$condition\n");
            // 按人员类型逐列统计人数
            StringBuffer temp_sql_str = new StringBuffer();
            userTypeList.forEach(v->{
                // Each type code becomes a COUNT column aliased by the code itself. For example,
                // codes X and Y produce columns X and Y.
                temp_sql_str.append("COUNT( CASE WHEN ( su.personType = '%s' ) THEN 1 ELSE NULL END ) AS '%s',".formatted(v, v));
            });
            // CollUtil.join wraps each code in single quotes, so X and Y become 'X','Y' for the
            // totalNum IN list.
            String totalUserType = CollUtil.join(userTypeList, ",", "\'", "\'");
            temp_sql_str.append("COUNT( CASE WHEN ( su.personType in (%s) ) THEN 1 ELSE NULL END ) AS totalNum".formatted(totalUserType));
            // setVar pastes the text directly into the SQL in place of $temp_sql; it is not bound
            // as a parameter.
            sql.setVar("temp_sql", temp_sql_str);
            CndPlus cnd = CndPlus.create();
            cnd.and("unit.welfareUnitMode", "=", WelfareUnitMode.getMode().name());
            // Because this filter on the joined list table is in the WHERE clause, units with no
            // list row for the project drop out of the result.
            cnd.and("list.projectId", "=", projectId);
            // Grouping per welfare unit makes sum(1) the number of joined rows for each unit.
            cnd.groupBy("unit.welfareUnitId");
            cnd.asc("unit.welfareUnitCode");
            sql.setCondition(cnd);
            List<NutMap> list = projectService.listMap(sql);
            // The column order is unit name, then one column per dictionary entry keyed by its
            // code to match the SQL aliases, then the total.
            List<ExcelExportEntity> exportEntityList = new ArrayList<>();
            exportEntityList.add(new ExcelExportEntity("部门工会", "welfareUnitName", 30));
            userTypeDictList.forEach(v->{
                exportEntityList.add(new ExcelExportEntity(v.getName(), v.getCode()));
            });
            exportEntityList.add(new ExcelExportEntity("合计", "totalNum"));
            WelfareProject project = projectService.fetch(projectId);
            String fileName = project.getName().concat("发放表");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName + ".xls").getBytes("utf-8"), "ISO8859-1"));
            // The project name becomes the sheet title; the workbook is closed after it is
            // written.
            try (Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(project.getName(), null), exportEntityList, list)) {
                workbook.write(response.getOutputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Data
    public static class ExportEntityWelfareList {
        @Excel(name = "编码", width = 20)
        private String welfareUnitCode;
        @Excel(name = "部门工会", width = 40)
        private String welfareUnitName;

        @Excel(name = "教职工", width = 20)
        private String faculty;

        @Excel(name = "未起薪人员", width = 20)
        private String wqxNum;
        @Excel(name = "校级劳务派遣人员", width = 20)
        private String schoolLaborNum;
        @Excel(name = "单位劳务派遣人员", width = 20)
        private String unitLaborNum;
        @Excel(name = "劳动服务公司", width = 20)
        private String compLaborNum;
        @Excel(name = "后勤聘用人员", width = 20)
        private String logisticsNum;
        @Excel(name = "单位自聘人员", width = 20)
        private String unitSelfNum;
        @Excel(name = "离退休人员", width = 20)
        private String retireNum;

        @Excel(name = "合计", width = 20)
        private String totalNum;

    }
    /**
     * Row shape for the member-list export; listEntity fills it from the query's columns.
     */
    @Data
    public static class ExportEntityUser{
        @Excel(name = "工号", width = 20)
        private String loginname;

        @Excel(name = "姓名", width = 20)
        private String username;

        @Excel(name = "人员类型", width = 20)
        private String personType;

        @Excel(name = "在职状态", width = 20)
        private String userState;

        @Excel(name = "所属工会", width = 20)
        private String unionName;

        @Excel(name = "所属单位", width = 20)
        private String unitName;

        @Excel(name = "所属校区", width = 20)
        private String campusName;
    }

    @At
    @Ok("void")
    public void doExportWelfare(String projectId, HttpServletResponse response) throws IOException {
        CndPlus cnd = CndPlus.create();

        Sql sql = Sqls.create("SELECT\n" +
                "\tloginname,\n" +
                "\tusername,\n" +
                "\tpersonType,\n" +
                "\tuserState,\n" +
                "\tunionname,\n" +
                "\tunitname,\n" +
                "\tcampusName\n" +
                "FROM\n" +
                "\tview_welfare_list $condition\n");
        cnd.and("projectId", "=", projectId);
        ExportParams exportParams = new ExportParams();
        // Callers holding none of the three roles see only their own union's rows, and their sheet
        // gets a title built from the union name. Privileged callers get all rows with no title.
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
            cnd.and("unionid", "=", Vi.getUnionId());
            exportParams.setTitle(Vi.getUnion().getUnionname() + "名单");
        }
        // Rows are ordered by union and then by unit name.
        cnd.asc("unionname");
        cnd.asc("unitname");
        sql.setCondition(cnd);
        List<ExportEntityUser> exportEntityUsers = projectService.listEntity(sql, ExportEntityUser.class);
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("福利名单.xls".getBytes("utf-8"), "ISO8859-1"));
        try (Workbook workbook = ExcelExportUtil.exportExcel(exportParams, ExportEntityUser.class, exportEntityUsers)) {
            workbook.write(response.getOutputStream());
        }
    }

    // 获取福利会员当前人员类型的分类
    @At
    @ViReturn
    public Object getPersonTypeListGroupByWelfare() {
        // Returns each distinct person type among users flagged as welfare members, one row per
        // type.
        Sql sql = Sqls.create("select personType from sys_user where welfareMember = 1 GROUP BY personType\n");
        return memberService.listMap(sql);
    }



    @At
    @Ok("void")
    public void exportReceive(String projectId, HttpServletResponse response) {
        WelfareProject welfareProject = projectService.fetch(projectId);
        CndPlus cnd = CndPlus.create();

        Sql sql = Sqls.create("SELECT\n" +
                "    id,\n" +
                "\tloginname,\n" +
                "\tusername,\n" +
                "\tpersonType,\n" +
                "\tuserState,\n" +
                "\tunionname,\n" +
                "\tunitname,\n" +
                "\tcampusName,\n" +
                "\t@gift_name AS gift_name\n" +
                "FROM\n" +
                "\tview_welfare_list $condition\n");
        // The project's gift is bound as a parameter and selected as a constant column, so every
        // row carries the same gift_name.
        sql.setParam("gift_name", welfareProject.getGift());
        cnd.and("projectId", "=", projectId);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }
        cnd.asc("unionname");
        cnd.asc("unitname");
        sql.setCondition(cnd);
        List<NutMap> list = projectService.listMap(sql);
        // Runs one selection query per exported row, so the number of queries grows with the row
        // count.
        list.forEach(v -> {
            Sql sql_gift = Sqls.create("select wpus.id,wpso.optionName,wpus.receiveAddress from welfare_project_user_selection wpus\n" +
                    "left join welfare_project_subject_option wpso on wpso.id = wpus.selectOptionId\n" +
                    " where wpus.selectUserId = @uid and wpus.welfareId = @projectId\n");
            sql_gift.setParam("uid", v.getString("id"));
            sql_gift.setParam("projectId", projectId);
            List<NutMap> gift_list = projectService.listMap(sql_gift);
            if (Lang.isNotEmpty(gift_list)) {
                // Chosen option names are joined with "、"; options A and B give "A、B". The key
                // gist_list must match the column key used for flexible projects.
                v.put("gist_list", gift_list.stream().map(x -> x.getString("optionName")).collect(Collectors.joining("、")));
                // Only the first selection row's address is used. Users with no selection get
                // empty strings instead, so both columns always have a value.
                v.put("receiveAddress", gift_list.stream().findFirst().get().getString("receiveAddress"));
            } else {
                v.put("gist_list", "");
                v.put("receiveAddress", "");
            }
        });
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("工号", "loginname", 20));
        entityList.add(new ExcelExportEntity("姓名", "username", 20));
        entityList.add(new ExcelExportEntity("人员类型", "personType", 20));
        entityList.add(new ExcelExportEntity("在职状态", "userState", 20));
        entityList.add(new ExcelExportEntity("所属工会", "unionname", 20));
        entityList.add(new ExcelExportEntity("所属单位", "unitname", 20));

        // getFlexible is unboxed here, so it must not be null. Flexible projects show the joined
        // option names, and other projects show the fixed gift name.
        if(welfareProject.getFlexible()){
            entityList.add(new ExcelExportEntity("所选礼品", "gist_list", 60));
        }else{
            entityList.add(new ExcelExportEntity("所选礼品", "gift_name", 20));
        }
        // The address column is added only for the personal provide mode. A null provide mode
        // throws on equals.
        if(welfareProject.getProvideMode().equals(WelfareProvideMode.PERSONAL.getCode())){
            entityList.add(new ExcelExportEntity("邮寄地址", "receiveAddress", 60));
        }


        try (Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, list)) {
            // The response headers are set just before the workbook is written. Any exception is
            // rethrown unchecked through Lang.wrapThrow.
            ViTool.excelResponse(response, "会员福利领取情况.xls");
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }

    }

}
