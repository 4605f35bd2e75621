/*
 * ViService over sys_task, created by Ioc with the dao bean as its constructor argument.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_task;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class SysTaskService extends ViService<Sys_task> {

    public SysTaskService(Dao dao) {
        super(dao);
    }
}
