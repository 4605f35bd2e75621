/*
 * Lists a user's rows from user_history as maps, with the newest changeTime first, through the
 * shared SimpleService.
 */
package io.v.nutz.data.service;

import io.v.nutz.base.service.SimpleService;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * 人事变动历史
 */
@IocBean
public class HistoryUserService {

    @Inject
    private SimpleService simpleService;

    public List<NutMap> historyUsers(String loginname) {
        // loginname is bound as a parameter rather than spliced into the SQL text.
        return simpleService.listMap(Sqls.create("SELECT * FROM user_history WHERE loginname = @loginname ORDER BY changeTime DESC").setParam("loginname", loginname));
    }
}
