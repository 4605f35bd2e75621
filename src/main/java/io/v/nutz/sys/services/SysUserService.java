/*
 * ViService over sys_user, created by Ioc with the dao bean as its constructor argument.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class SysUserService extends ViService<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }
}
