/*
 * Serves the welfare list summary page and its paged JSON data. pageData hands the page form and
 * project id to WelfareListSummaryService.togetherPageData and returns its result unchanged.
 */
package io.v.nutz.welfare.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.welfare.service.WelfareListService;
import io.v.nutz.welfare.service.WelfareListSummaryService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/list/summary")
public class WelfareListSummaryController {

	@Inject
	private WelfareListService welfareListService;

	@Inject
	private SysDictService sysDictService;

	@Inject
	private Dao dao;

	@Inject
	private WelfareListSummaryService welfareListSummaryService;

	/**
	 * Renders the summary template without putting any model data into it.
	 */
	@At("")
	@Ok("beetl:/platform/welfare/list/ListSummary.html")
	@RequiresPermissions("welfare.list.summary")
	public void index() {
	}

	@At
	@ViReturn
	public Object pageData(PageForm pageForm, String projectId , String unionId) {
		return welfareListSummaryService.togetherPageData(pageForm,projectId);
	}
}
