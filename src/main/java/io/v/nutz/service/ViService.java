/*
 * Generic service base whose SQL helpers set the result callback, run the Sql through the Dao and
 * read the rows back as maps or entities.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Trans;

/**
 * 服务基类：BaseServiceImpl 加上按 Sql 查询的常用方法
 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao) {
        super(dao);
    }

    /**
     * For beans built in code, where no subclass fixes the entity type.
     */
    public ViService(Dao dao, Class<T> entityType) {
        super(dao);
        setEntityType(entityType);
    }

    /**
     * 先计数，再取一页 NutMap
     */
    public Pagination list(PageForm pageForm, Sql sql) {
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public <E> List<E> listEntity(Sql sql, Class<E> type) {
        sql.setCallback(Sqls.callback.entities());
        // The entity tells the callback how to map columns onto the fields of type.
        sql.setEntity(dao().getEntity(type));
        dao().execute(sql);
        return sql.getList(type);
    }

    public NutMap fetch(Sql sql) {
        List<NutMap> list = listMap(sql);
        // Reads every row but returns only the first, or null when there are none.
        return list.isEmpty() ? null : list.get(0);
    }

    public void transactional(Runnable runnable) {
        // All Dao calls inside runnable share one transaction. An exception rolls it back and
        // propagates to the caller.
        Trans.exec(runnable::run);
    }
}
