/*
 * Generic data access for sys_user rows, with nothing added beyond the ViService base.
 */
package io.v.nutz.welfare.service;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class WelfareMemberService extends ViService<Sys_user> {

    public WelfareMemberService(Dao dao) {
        super(dao);
    }
}
