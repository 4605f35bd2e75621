/*
 * ViService over sys_user for member features, built with the dao bean as its constructor
 * argument.
 */
package io.v.nutz.member.service;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class MemberService extends ViService<Sys_user> {

    public MemberService(Dao dao) {
        super(dao);
    }
}
