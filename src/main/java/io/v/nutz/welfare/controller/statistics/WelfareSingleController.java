/*
 * Backs the welfare project statistics screens: JSON actions return summary, received and
 * unselected lists from WelfareSingleService, and export actions turn the same rows into easypoi
 * Excel downloads, as one sheet, one sheet per union or unit, a zip of one workbook per option, or
 * a per-union sign-off sheet. Each export builds ExcelExportEntity columns from label/prop pairs,
 * and the prop keys pull cell values out of NutMap rows. WelfareUnitMode decides whether titles
 * and grouping use unions or units. Courier numbers come in through an uploaded sheet that is
 * matched to the project's user selections by login name, and sendMsg notifies users who have not
 * chosen yet.
 */
package io.v.nutz.welfare.controller.statistics;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.afterturn.easypoi.excel.export.ExcelExportService;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.FileUtil;
import io.v.nutz.welfare.mode.CourierNumberExcelMode;
import io.v.nutz.welfare.mode.WelfareUnitMode;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.model.WelfareProjectSubject;
import io.v.nutz.welfare.model.WelfareProjectSubjectOption;
import io.v.nutz.welfare.model.WelfareUserSelection;
import io.v.nutz.welfare.service.WelfareSingleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/welfare/project/statistics/single")
public class WelfareSingleController {
    private static final Logger log = LoggerFactory.getLogger(WelfareSingleController.class);
    @Inject
    private WelfareSingleService welfareSingleService;
    @Inject
    private MsgApi msgApi;
    /**
     * Used directly for lookups and the courier-number update, next to the service's own dao()
     * used elsewhere.
     */
    @Inject
    private Dao dao;

    /**
     * Renders the page only; the permission check sits on this action alone, not on the data or
     * export actions.
     */
    @At("")
    @Ok("beetl:/platform/welfare/statistics/single.html")
    @RequiresPermissions("welfare.project.statistics.single")
    public void index() {
    }

    @At
    @ViReturn
    @Ok("json")
    public Object pageData(String projectId, String welfareUnitCode) {
        // Its result carries the tableColumn and tableList keys that exportByUnion reads, so
        // changing those keys also changes that export.
        return welfareSingleService.pageData(projectId, welfareUnitCode);
    }

    /**
     * 按年份查询福利项目列表
     */
    @At
    @ViReturn
    @Ok("json")
    public Object welfareProjectList(Integer year) {
        return welfareSingleService.welfareProjectList(year);
    }

    /**
     * 导出统计明细
     *
     * @param projectId
     * @param welfareUnitCode
     * @param response
     */
    @At
    @Ok("void")
    public void exportByUnion(String projectId, String welfareUnitCode, HttpServletResponse response) {
        String title = "统计名单";
        // The title is personalised only when a unit code is given; the code is looked up in the
        // union or unit table by mode, and a missing record leaves just the fixed suffix.
        if (StrUtil.isNotBlank(welfareUnitCode)) {
            switch (WelfareUnitMode.getMode().name()) {
                case "UNION":
                    Sys_union sysUnion = dao.fetch(Sys_union.class, Cnd.where("unioncode", "=", welfareUnitCode));
                    title = (Lang.isNotEmpty(sysUnion) ? sysUnion.getUnionname() : "") + "统计名单";
                    break;
                case "UNIT":
                    Sys_unit sysUnit = dao.fetch(Sys_unit.class, Cnd.where("unitcode", "=", welfareUnitCode));
                    title = (Lang.isNotEmpty(sysUnit) ? sysUnit.getName() : "") + "统计名单";
                    break;
            }
        }
        NutMap dataMap = welfareSingleService.pageData(projectId, welfareUnitCode);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        List<NutMap> labelList = dataMap.getAsList("tableColumn", NutMap.class);
        // The two fixed columns go in at index 0 and 1 so unit name and code come before the
        // service's columns; this changes the list taken from dataMap in place.
        labelList.add(0, NutMap.NEW().addv("label", "福利单位").addv("prop", "welfareUnitName"));
        labelList.add(1, NutMap.NEW().addv("label", "福利单位编码").addv("prop", "welfareUnitCode"));
        List<NutMap> list = dataMap.getAsList("tableList", NutMap.class);
        labelList.forEach(v -> {
            entityList.add(new ExcelExportEntity(v.getString("label"), v.getString("prop"), 20));
        });
        try {
            // Headers are set before the workbook is written to the output stream; an IOException
            // is only printed, so the caller gets no error status.
            ViTool.excelResponse(response, "汇总表.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(title, ""), entityList, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 领取名单
     *
     * @param projectId
     * @param welfareUnitCode
     * @return
     */
    @At
    @ViReturn
    @Ok("json:full")
    public Object receivePageData(String projectId, String welfareUnitCode) {
        // Columns depend only on the project, while rows are also narrowed by unit code; both go
        // back under the keys list and label.
        List<NutMap> labelList = welfareSingleService.receivePageDataColumns(projectId);
        List<NutMap> list = welfareSingleService.receivePageData(projectId, welfareUnitCode);
        return NutMap.NEW().addv("list", list).addv("label", labelList);
    }

    /**
     * 导出已选或未选名单
     *
     * @param projectId
     * @param welfareUnitCode
     */
    @At
    @Ok("void")
    public void exportReceiveDetail(String projectId, String welfareUnitCode, boolean flag, HttpServletResponse response) {
        List<NutMap> labelList = welfareSingleService.receivePageDataColumns(projectId);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        labelList.forEach(v -> {
            // Width comes from the column map when present, otherwise 20.
            entityList.add(new ExcelExportEntity(v.getString("label"), v.getString("prop"), v.getInt("width", 20)));
        });
        List<NutMap> list;
        // flag true exports the received list, false the unselected list; both share the same
        // columns.
        if (flag) {
            list = welfareSingleService.receivePageData(projectId, welfareUnitCode);
        } else {
            list = welfareSingleService.unclaimedData(projectId, welfareUnitCode);
        }
        Map<String, List<NutMap>> userListMap = null;
        // Rows with a blank group name are dropped in both modes, so they land in no sheet;
        // listWithUnion is only read in UNION mode.
        List<NutMap> listWithUnion = list.stream().filter(v -> Strings.isNotBlank(v.getString("unionName"))).collect(Collectors.toList());
        switch (WelfareUnitMode.getMode().name()) {
            case "UNION":
                userListMap = listWithUnion.stream().collect(Collectors.groupingBy(v -> v.getString("unionName")));
                break;
            case "UNIT":
                userListMap = list.stream().filter(v -> Strings.isNotBlank(v.getString("unitName"))).collect(Collectors.groupingBy(v -> v.getString("unitName")));
                break;
        }
        // Each group becomes its own sheet, named and titled with the group key. Example: rows
        // with unionName A, A, B give sheet A with two rows and sheet B with one.
        Workbook workbook = new XSSFWorkbook();
        userListMap.forEach((k, v) -> {
            ExcelExportService service = new ExcelExportService();
            ExportParams exportParams = new ExportParams();
            exportParams.setTitle(k);
            exportParams.setSheetName(k);
            exportParams.setType(ExcelType.XSSF);
            service.createSheetForMap(workbook, exportParams, entityList, v);
        });
        try {
            // The name follows flag, and the .xlsx suffix matches the XSSF workbook built above.
            ViTool.excelResponse(response, (flag ? "已选名单" : "未选名单") + ".xlsx");
            ServletOutputStream outputStream = response.getOutputStream();
            workbook.write(outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @At
    @Ok("void")
    public void shopExport(String projectId, HttpServletResponse response) throws Exception {
        // Loads every selection of the project with the user and chosen option; ordering by
        // unioncode keeps each option file grouped by union.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname AS loginName,\n" +
                "\tu.username AS userName,\n" +
                "\tu.unitname AS unitName,\n" +
                "\tu.unionname AS unionName,\n" +
                "\tu.mobile,\n" +
                "\twpus.receiveAddress,\n" +
                "\twpso.optionName,\n" +
                "\twpus.courierNumber\n" +
                "FROM\n" +
                "\twelfare_project_user_selection wpus\n" +
                "\tLEFT JOIN `user` u ON u.id = wpus.selectUserId\n" +
                "\tLEFT JOIN welfare_project_subject_option wpso ON wpso.id = wpus.selectOptionId\n" +
                "WHERE\n" +
                "\twpus.welfareId = @welfareId\n" +
                "ORDER BY\n" +
                "\tu.unioncode ASC\n").setParam("welfareId", projectId);
        List<NutMap> list = welfareSingleService.listMap(sql);
        String fileName = "名单汇总文件夹";
        //创建执行响应的一些初始配置
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        // Timestamp plus a random UU32 gives each request its own folder under the working
        // directory, so parallel exports do not mix files.
        String tmpPath = "tmp/" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss", Locale.CHINA) + "-" + R.UU32() + "/";
        File tmpDir = new File(tmpPath);
        tmpDir.mkdirs();
        List<NutMap> labelList = welfareSingleService.receivePageDataColumns(projectId);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        labelList.forEach(v -> {
            entityList.add(new ExcelExportEntity(v.getString("label"), v.getString("prop"), v.getInt("width", 20)));
        });
        // fetch takes one subject for the project; only that subject's options get a workbook.
        WelfareProjectSubject welfareProjectSubject = dao.fetch(WelfareProjectSubject.class, Cnd.where("projectId", "=", projectId));
        List<WelfareProjectSubjectOption> welfareProjectSubjectOptionList = dao.query(WelfareProjectSubjectOption.class, Cnd.where("subjectId", "=", welfareProjectSubject.getId()));
        welfareProjectSubjectOptionList.forEach(v -> {
            // Rows are matched to an option by option name, not id, and the file is named after
            // the option; an option nobody chose still yields a workbook with headers only.
            List<NutMap> userList = list.stream().filter(u -> u.getString("optionName").equals(v.getOptionName())).collect(Collectors.toList());
            try (FileOutputStream outputStream = new FileOutputStream(tmpPath + v.getOptionName() + ".xlsx")) {
                ExportParams exportParams = new ExportParams();
                exportParams.setType(ExcelType.XSSF);
                Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, userList);
                workbook.write(outputStream);
                workbook.close();
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so the temp folder is removed and
                // the error rethrown unchecked, which stops the remaining options.
                FileUtil.deleteDir(tmpDir);
                throw Lang.wrapThrow(e);
            }
        });
        // The zip goes to a separate random folder so it is not inside the folder being
        // compressed.
        String aimsDir = "zipTmp/" + R.UU32();
        String aimsName = fileName + ".zip";
        String aimsPath = aimsDir + "/" + aimsName;
        FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);
        // URL-encoding keeps the non-ASCII zip name intact in the header.
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
        File aimsFile = new File(aimsPath);
        try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
            IOUtils.copy(inputStream, response.getOutputStream());
        } finally {
            aimsFile.delete();
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }
    }

    /**
     * 发送信息
     *
     * @param projectId
     * @return
     */
    @At
    @ViReturn
    public Object sendMsg(String projectId) {
        // Targets the same unselected rows as unclaimedData with an empty unit code, building one
        // touser entry per login name for the enterprise WeChat tool; the action returns null.
        List<NutMap> list = welfareSingleService.unclaimedData(projectId, "");
        ArrayList<Map> toUsers = new ArrayList<>();
        list.forEach(v -> {
            toUsers.add(Map.of("touser", v.getString("loginName")));
        });
        msgApi.sendMsg("", toUsers, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        return null;
    }

    /**
     * 未选数据
     *
     * @param projectId
     * @param welfareUnitCode
     * @return
     */
    @At
    @ViReturn
    @Ok("json")
    public Object unclaimedData(String projectId, String welfareUnitCode) {
        return welfareSingleService.unclaimedData(projectId, welfareUnitCode);
    }

    /**
     * 导入快递单号
     *
     * @param file
     * @param projectId
     * @return
     */
    @At
    @Ok("json")
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object importCourierNumber(@Param("file") TempFile file, @Param("projectId") String projectId) {
        // Rejects a missing upload before touching the file.
        if (Lang.isEmpty(file)) {
            return Result.error("上传的文件不能为空");
        }
        // Only the file name's extension is checked, case-insensitively; a file whose content is
        // not Excel fails in the read below and gets the read error.
        String extName = cn.hutool.core.io.FileUtil.extName(file.getFile());
        if (!List.of("xls", "xlsx").contains(extName.toLowerCase())) {
            return Result.error("请上传xls,xlsx文件");
        }
        List<CourierNumberExcelMode> excelList;
        try {
            ImportParams importParams = new ImportParams();
            excelList = ExcelImportUtil.importExcel(file.getFile(), CourierNumberExcelMode.class, importParams);
        }catch (Exception e){
            log.error(e.getMessage());
            return Result.error("读取不到数据，请检查excel文件格式");
        }
        if (Lang.isEmpty(excelList)) {
            return Result.error("读取不到数据，请检查excel文件格式");
        }
        try {
            // One row with a blank login name or courier number rejects the whole sheet before
            // anything is written.
            if (excelList.stream().anyMatch(v -> StrUtil.isBlank(v.getLoginName()))
                    || excelList.stream().anyMatch(v -> StrUtil.isBlank(v.getCourierNumber()))) {
                return Result.error("工号和快递单号不能为空");
            }
            // toMap throws on a repeated login name; the catch below turns that into the
            // import-failed error, so such a sheet updates nothing.
            Map<String, String> loginNameCourierMap = excelList.stream().collect(Collectors.toMap(v -> v.getLoginName(), v -> v.getCourierNumber()));
            List<String> loginNameList = excelList.stream().map(v -> v.getLoginName()).collect(Collectors.toList());
            Sql loginNameSql = Sqls.create("select id,loginname from sys_user where loginname in (@loginNameList)");
            loginNameSql.setParam("loginNameList", loginNameList);
            List<NutMap> loginNameMaps = welfareSingleService.listMap(loginNameSql);
            // Maps user id to login name so selections, which store user ids, can be joined to
            // sheet rows keyed by login name.
            Map<String, String> idLoginNameMap = loginNameMaps.stream().collect(Collectors.toMap(v -> v.getString("id"), v -> v.getString("loginname")));
            List<WelfareUserSelection> userSelectionList = welfareSingleService.dao().query(WelfareUserSelection.class, Cnd.where("welfareId", "=", projectId));
            // Every selection of the project is loaded and rewritten. Example: sheet row E1 to
            // SF1, selection for user 7 whose login is E1 gets SF1, while user 8 absent from the
            // sheet keeps its existing courier number through getOrDefault.
            for (WelfareUserSelection us : userSelectionList) {
                String loginName = idLoginNameMap.get(us.getSelectUserId());
                String courierNumber = loginNameCourierMap.getOrDefault(loginName, us.getCourierNumber());
                us.setCourierNumber(courierNumber);
            }
            // Updates all loaded selections in one call, including those whose value did not
            // change.
            dao.update(userSelectionList);
            return Result.success("导入成功");
        } catch (Exception e) {
            log.error(e.getMessage());
            return Result.error("导入快递单号失败");
        }
    }

    /**
     * 导入快递单号模板
     * @param response
     */
    @At
    @Ok("void")
    public void downLoadExpressTemplate(HttpServletResponse response) {
        try {
            String fileName = "导入模板";
            response.setContentType("application/octet-stream");
            // The UTF-8 bytes are re-read as ISO8859-1 so they pass through the header unchanged
            // and the browser can decode the name.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName + ".xlsx").getBytes("utf-8"), "ISO8859-1"));
            ExportParams exportParams = new ExportParams();
            exportParams.setType(ExcelType.XSSF);
            // An empty data list yields just the header row from CourierNumberExcelMode's
            // annotations, the same class the import reads, so template and import columns match.
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, CourierNumberExcelMode.class, Collections.emptyList());
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * 工会导出已选未选名单
     * @param projectId
     * @param response
     */
    @At
    @Ok("void")
    public void exportReceiveDetailByUnionIdWord(String projectId,String welfareUnitId,HttpServletResponse response) {
        // Builds one row per user on the project's list for the given union, with a tick or blank
        // under each option column.
        List<NutMap> result = new ArrayList<>();
        WelfareProject welfareProject = welfareSingleService.dao().fetch(WelfareProject.class, projectId);
        WelfareProjectSubject welfareProjectSubject = welfareSingleService.dao().fetch(WelfareProjectSubject.class,Cnd.where("projectId","=",projectId));
        // Options are sorted by name so the option columns appear in a stable order.
        List<WelfareProjectSubjectOption> welfareProjectSubjectOptions = welfareSingleService.dao()
                .query(WelfareProjectSubjectOption.class,Cnd.where("subjectId","=",welfareProjectSubject.getId()).asc("optionName"));
        // welfareUnitId is matched against the union's id here, not its code as in the other
        // exports.
        Sys_union sysUnion = welfareSingleService.dao().fetch(Sys_union.class,Cnd.where("id","=",welfareUnitId));
        // Users come from welfare_list for this unit and project, so only listed users appear,
        // whether or not they chose.
        Sql userSql = Sqls.create("SELECT\n" +
                "\tsu.id,\n" +
                "\tsu.username,\n" +
                "\tsu.unionname\n" +
                "FROM\n" +
                "\t`welfare_list` wl\n" +
                "\tLEFT JOIN `user` su ON wl.userId = su.id\n" +
                "WHERE\n" +
                "\twl.welfareUnitId = @welfareUnitId\n" +
                "\tAND wl.projectId = @projectId\n").setParam("welfareUnitId",welfareUnitId).setParam("projectId",projectId);
        List<NutMap> userList = welfareSingleService.listMap(userSql);
        userList.forEach(user->{
            NutMap nutMap = new NutMap();
            nutMap.setv("userName",user.getString("username"));
            welfareProjectSubjectOptions.forEach(option->{
                // One query per user per option: 50 users and 4 options means 200 fetches. A found
                // selection puts a tick under that option, otherwise an empty string.
                WelfareUserSelection selection = welfareSingleService.dao()
                        .fetch(WelfareUserSelection.class,Cnd.where("selectOptionId","=",option.getId()).and("selectUserId","=",user.getString("id")));
                if(Lang.isNotEmpty(selection)){
                    nutMap.setv(option.getOptionName(),"√");
                }else{
                    nutMap.setv(option.getOptionName(),"");
                }
            });
            result.add(nutMap);
        });
        List<ExcelExportEntity> entityList = new ArrayList<>();
        // The isAddIndex format makes easypoi fill serial numbers itself, so the rows need no xh
        // value.
        ExcelExportEntity indexEntity = new ExcelExportEntity("序号", "xh",5);
        indexEntity.setFormat("isAddIndex");
        entityList.add(indexEntity);
        entityList.add(new ExcelExportEntity("姓名", "userName",15));
        welfareProjectSubjectOptions.forEach(v -> {
            entityList.add(new ExcelExportEntity(v.getOptionName(), v.getOptionName(),15));
        });
        // This column has an empty prop, so it stays empty in every row.
        entityList.add(new ExcelExportEntity("实名签领", "",15));
        try {
            // File name and title join the union name and project name; .xls matches the default
            // ExportParams type, and unlike the other exports any exception is rethrown unchecked.
            ViTool.excelResponse(response, sysUnion.getUnionname()+welfareProject.getName()+"签收表.xls");
            ExportParams exportParams = new ExportParams();
            exportParams.setTitle(sysUnion.getUnionname()+welfareProject.getName()+"签收表");
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, result);
            workbook.write(response.getOutputStream());
        }catch (Exception e){
            throw Lang.wrapThrow(e);
        }
    }

}
