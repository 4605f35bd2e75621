/*
 * Manages the welfare member roster: a page view, a paged listing of welfare_member, a bulk edit
 * of the dqid column, and an Excel import that sets which system users are welfare members.
 * importMember clears the welfareMember flag on every sys_user row and then marks only the users
 * listed in the sheet, so each upload replaces the whole membership set instead of adding to it.
 */
package io.v.nutz.welfare.controller;

import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ImportParams;

import io.v.nutz.annontation.ViReturn;
import cn.wizzer.framework.base.Result;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.mode.WelfareMemberMode;
import io.v.nutz.welfare.model.template.WelfareMemberTemp;
import io.v.nutz.welfare.service.WelfareMemberService;

import java.util.Arrays;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/member/mange")
public class WelfareMemberMangeController {
    @Inject
    private WelfareMemberService welfareMemberService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private AsyncService asyncService;

    @At("")
    @Ok("beetl:/platform/welfare/member/MemberMange.html")
    @RequiresPermissions("welfare.member.mange")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, WelfareFeature.Condition.PageParam pageParam) {
        Sql sql = Sqls.create("SELECT * from welfare_member $condition");
        pageForm.defaultSortAsc("unitid");
        CndPlus cnd = CndPlus.create();
        // The page parameters add their own conditions first, and the page form's sort and paging
        // conditions come after them.
        pageParam.participate(cnd);
        cnd.and(pageForm);
        sql.setCondition(cnd);
        return welfareMemberService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("welfare.member.mange")
    public Object batchEdit(NutMap[] users) {
        // Each map in users must carry "id" and "campusId". The campusId value is written to the
        // dqid column of the welfare_member row whose id matches; an id that matches no row
        // updates nothing.
        welfareMemberService.transactional(() -> {
            asyncService.exe2(Arrays.asList(users), user -> {
                welfareMemberService.update(Chain.make("dqid", user.getString("campusId")), Cnd.where("id", "=", user.getString("id")));
            });
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("welfare.member.mange")
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @Aop("txREAD_COMMITTED")
    public Object importMember(TempFile file) {
        // Each sheet row becomes a WelfareMemberTemp, read with the default ImportParams.
        List<WelfareMemberTemp> welfare = ExcelImportUtil.importExcel(file.getFile(), WelfareMemberTemp.class, new ImportParams());
        // The reset runs before the loop and under the txREAD_COMMITTED interceptor. Any user
        // missing from the sheet therefore ends with welfareMember 0.
        sysUserService.dao().execute(Sqls.create("update sys_user set welfareMember=0"));
        for (WelfareMemberTemp welfareMemberTemp : welfare) {
            // Rows are matched by loginname, so a login that matches no user changes nothing. If a
            // login appears twice, the last row's pay type is the one that remains.
            sysUserService.update(Chain.make("welfareMember", WelfareMemberMode.NORMAL.getCode()).add("welfarePayType", welfareMemberTemp.getWelfarePayType()), Cnd.where("loginname", "=", welfareMemberTemp.getLoginName()));
        }
        return Result.success();
    }
}
