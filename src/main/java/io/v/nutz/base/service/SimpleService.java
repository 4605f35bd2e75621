/*
 * A ViService with no entity type, which gives plain SQL helpers such as listMap to any bean that
 * injects it.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 无实体的查询服务
 */
@IocBean(args = "refer:dao")
public class SimpleService extends ViService<Object> {

    public SimpleService(Dao dao) {
        super(dao);
    }
}
