/*
 * Serves the welfare distribution list page for one project. It has the index view, a paged JSON
 * listing, and actions to add users, delete entries, change a row's welfare unit and mark users as
 * received. pageData first pages view_welfare_list under the caller's authority and the page
 * filters. It then runs two more queries per row to add gift choices, receiving address, signature
 * and receive flag. The project's signMode and flexible flag decide which of those values survive.
 * All writes go through WelfareListService.
 */
package io.v.nutz.welfare.controller;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.welfare.feature.WelfareFeature;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.service.WelfareListService;
import io.v.nutz.welfare.service.WelfareProjectService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/list/mange")
public class WelfareListController {

	@Inject
	private WelfareListService welfareListService;

	@Inject
	private WelfareProjectService projectService;

	@At("")
	@Ok("beetl:/platform/welfare/list/ListMange.html")
	@RequiresPermissions("welfare.list.mange")
	public void index() {}

	@At
	@ViReturn
	public Object pageData(PageForm pageForm, WelfareFeature.Condition.PageParam pageParam,String projectId) {
		// The project is fetched once, before paging, because its signMode and flexible flag are
		// read inside the per-row loop.
		WelfareProject welfareProject = projectService.fetch(projectId);
			pageForm.defaultSortAsc("list.unitCode");
			Sql sql = Sqls.create("SELECT * from view_welfare_list list $condition");
			CndPlus cnd = CndPlus.create();
			// The authority restriction and the pageParam filters below use the alias "list",
			// which must match the alias in the SQL text.
			WelfareFeature.Condition.judgmentAuthority(cnd,"list");
			cnd.and("list.projectId","=",projectId);
			cnd.and(pageForm);
			pageParam.participate(cnd,"list");
			sql.setCondition(cnd);
			Pagination pagination = welfareListService.list(pageForm, sql);

			List<NutMap> list = pagination.getList();
			// Each row's "id" is used as the user id for two extra queries. A page of 20 rows
			// therefore costs 40 more queries.
			list.forEach(v->{
				// GROUP BY wl.userId yields at most one row for this user. That row carries the
				// receive flag from welfare_list, plus the signature and address taken by
				// subqueries from the user's selections.
				Sql gift_sql = Sqls.create("select\n" +
						"    wpus.id,\n" +
						"   \t( SELECT userSign FROM welfare_project_user_selection WHERE welfareId = @projectId AND selectUserId = @uid GROUP BY userSign) userSign,\n" +
						"    wl.isReceive,\n" +
						"    ( SELECT receiveAddress FROM welfare_project_user_selection WHERE welfareId = @projectId AND selectUserId = @uid  GROUP BY receiveAddress) receiveAddress\n" +
						"from\n" +
						"   welfare_list wl\n" +
						"   LEFT JOIN welfare_project_user_selection wpus ON wl.projectId = wpus.welfareId\n" +
						"   LEFT JOIN welfare_project_subject_option wpso ON wpso.id = wpus.selectOptionId\n" +
						"where\n" +
						"    wl.userId = @uid\n" +
						"    AND wl.projectId = @projectId\n" +
						"    GROUP BY wl.userId\n");
				gift_sql.setParam("uid", v.getString("id"));
				gift_sql.setParam("projectId", projectId);
				List<NutMap> gift_list = welfareListService.listMap(gift_sql);

                // The list is non-empty only when the user has a welfare_list row for this
                // project.
                if (Lang.isNotEmpty(gift_list)) {
                    Sql optionNameSql = Sqls.create("SELECT\n" +
                            "\t\twpso.optionName\n" +
                            "\tFROM\n" +
                            "\t\twelfare_project_user_selection wpus\n" +
                            "\t\tLEFT JOIN welfare_project_subject_option wpso ON wpso.id = wpus.selectOptionId\n" +
                            "\tWHERE\n" +
                            "\t\twpus.welfareId = @projectId\n" +
                            "\t\tAND wpus.selectUserId = @uid\n" +
                            "\tORDER BY\n" +
                            "\t\twpso.optionSort ASC\n")
                            .setParam("projectId", projectId)
                            .setParam("uid", v.getString("id"));
                    // Option names come back in optionSort order and are joined with commas, so
                    // options "A" then "B" become "A,B". They are stored under the key gist_list,
                    // which the page reads.
                    List<NutMap> optionNames = welfareListService.listMap(optionNameSql);
                    List<String> optionNameList = optionNames.stream()
                            .map(name -> name.getString("optionName"))
                            .collect(Collectors.toList());
                    v.put("gist_list", StringUtils.join(optionNameList, ","));

                    v.put("receiveAddress", gift_list.stream().findFirst().get().getString("receiveAddress"));
                    // The signature is kept only when the project's signMode is 2. Otherwise it is
                    // an empty string.
                    v.put("userSign", welfareProject.getSignMode() == 2 ? gift_list.stream().findFirst().get().getString("userSign") : "");
                    v.put("isReceive", gift_list.stream().findFirst().get().getBoolean("isReceive"));
                } else {
                    // Defaults give rows without a list entry the same keys as other rows. Note
                    // that isReceive here is the number 0, while the other branch stores a
                    // boolean.
                    v.put("gist_list", "");
                    v.put("receiveAddress", "");
                    v.put("userSign", "");
                    v.put("isReceive", 0);
                }
                // For a project that is not flexible, the project's fixed gift replaces the
                // per-user choices and the address is cleared. This overrides whichever branch ran
                // above.
                if(!welfareProject.getFlexible()){
					v.put("gist_list", welfareProject.getGift());
					v.put("receiveAddress", "");

				}
            });
			// The maps inside the Pagination were changed in place, so returning it sends the
			// enriched rows.
			return pagination;
	}

	@At
	@ViReturn
	public Object joinWelfareList(String[] userIds,String projectId) {
		// The array is passed on as a fixed-size list view.
		welfareListService.joinWelfareList(projectId, Arrays.asList(userIds));
		return null;
	}

	@At
	@ViReturn
	public Object delete(String listId) {
		welfareListService.delete(listId);
		return null;
	}

	@At
	@ViReturn
	public Object editWelfareUnit(String listId,String welfareUnitId) {
		// Only the welfareUnitId column of the row with the given id is updated.
		welfareListService.update(Chain.make("welfareUnitId",welfareUnitId),Cnd.where("id","=",listId));
		return null;
	}


	/**
	 * 福利发放名单_启动项目界面_确认领取
	 * @param id 项目id
	 * @param choices 会员id
	 * @return 更新
	 */
	@At
	@ViReturn
	public Object doWholeReceive(String id, String choices){

		// choices must be a JSON array string of user ids, for example ["u1","u2"].
		List<String> choiceList = Json.fromJsonAsList(String.class, choices);

		// Each user id gets its own update, which sets isReceive true on that user's row in
		// project id. An id with no row in the project matches nothing and changes nothing.
		choiceList.forEach(v->{
			welfareListService.update(Chain.make("isReceive", true), Cnd.where("projectId", "=", id).and("userId","=", v));
		});

		return  null;
	}

}
