/*
 * Runs a consumer over a list one item at a time. An exception stops the remaining items and
 * reaches the caller.
 */
package io.v.nutz.service;

import java.util.List;
import java.util.function.Consumer;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 批量执行：对每一项执行 consumer，全部完成后返回
 */
@IocBean
public class AsyncService {

    public <T> void exe2(List<T> list, Consumer<T> consumer) {
        // 在调用线程中执行，以便加入调用方的事务
        list.forEach(consumer);
    }
}
