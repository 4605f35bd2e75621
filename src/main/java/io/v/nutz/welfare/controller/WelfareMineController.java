/*
 * Lists the welfare projects of the logged-in user. pageData joins view_welfare_list with the
 * project, the user's selection and the chosen option, and groups the rows by project. It then
 * adjusts each row on the page: for a project that is not flexible, the gift text stored on the
 * project replaces the selected options, and the receive address is cleared.
 */
package io.v.nutz.welfare.controller;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.service.WelfareListService;
import io.v.nutz.welfare.service.WelfareProjectService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/welfare/mine")
@Ok("json")
public class WelfareMineController {
    @Inject
    private WelfareListService welfareListService;
    @Inject
    private WelfareProjectService projectService;

    @At("")
    @Ok("beetl:/platform/welfare/mine.html")
    @RequiresPermissions("welfare.mine")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, WelfareFeature.Condition.PageParam pageParam, String projectId) {
        // GROUP_CONCAT joins every option name the user picked for one project into gist_list, so
        // a user with two selections gets one comma-separated value. The separate optionName
        // column holds only one of them.
        Sql sql = Sqls.create("""
                SELECT
                	vwl.loginname AS loginName,
                	vwl.username AS userName,
                	vwl.personType,
                	vwl.userState,
                	vwl.unitname AS unitName,
                	vwl.unionname AS unionName,
                	vwl.id as userId,
                	wp.id AS projectId,
                	wp.`year`,
                	wp.`name` AS projectName,
                	wp.festival,
                	wp.provideTimeStart,
                	wp.provideTimeEnd,
                	wp.flexible,
                	wpso.optionName,
                	wpus.receiveAddress,
                	wpus.courierNumber,
                	GROUP_CONCAT( wpso.optionName ) AS gist_list\s
                FROM
                	view_welfare_list vwl
                	LEFT JOIN welfare_project wp ON wp.id = vwl.projectId
                	LEFT JOIN welfare_project_user_selection wpus ON wpus.welfareId = wp.id AND wpus.selectUserId = vwl.id
                	LEFT JOIN welfare_project_subject_option wpso ON wpso.id = wpus.selectOptionId
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        // Only rows for the current Shiro principal's id are returned.
        cnd.and("vwl.id", "=", ShiroUtil.getPrincipalProperty("id"));
        // Grouping by wp.id gives one row per project, even when the user has several selections.
        cnd.groupBy("wp.id");
        sql.setCondition(cnd);
        Pagination pagination = welfareListService.list(pageForm, sql);
        List<NutMap> list = pagination.getList();
        for (NutMap v : list) {
            // Every row for a non-flexible project costs one extra project fetch, and its gift and
            // address values come from the project rather than from the selection.
            if (!v.getBoolean("flexible")) {
                WelfareProject welfareProject = projectService.fetch(v.getString("projectId"));
                v.put("gist_list", welfareProject.getGift());
                v.put("receiveAddress", null);
            }
        }
        return pagination;
    }

}
