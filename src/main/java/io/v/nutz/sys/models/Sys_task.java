/*
 * Entity for a scheduled job. MainLauncher schedules the rows with disabled false, loading
 * jobClass by name, using cron as a Quartz expression and data as JSON job data.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 定时任务
 */
@Data
@Table("sys_task")
public class Sys_task {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String note;
    private String jobClass;
    private String cron;
    private String data;
    private Boolean disabled;
}
