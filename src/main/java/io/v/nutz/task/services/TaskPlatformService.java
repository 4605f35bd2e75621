/*
 * Schedules and removes cron jobs on the injected Quartz Scheduler, turning its checked exceptions
 * into runtime ones.
 */
package io.v.nutz.task.services;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * 进程内 Quartz 调度
 */
@IocBean
public class TaskPlatformService {

    @Inject
    private Scheduler scheduler;

    @SuppressWarnings("unchecked")
    public void add(String jobName, String jobGroup, String jobClass, String cron, String comment, String dataJson) {
        // dataJson must be a JSON object; its entries become the job's data, which is read back
        // through the merged map.
        JobDataMap dataMap = new JobDataMap(Json.fromJsonAsMap(Object.class, dataJson));
        try {
            // The job and the trigger share the same name and group, so adding a key that is
            // already scheduled makes Quartz throw.
            scheduler.scheduleJob(JobBuilder.newJob((Class<? extends Job>) Lang.loadClassQuite(jobClass)).withIdentity(jobName, jobGroup).withDescription(comment).usingJobData(dataMap).build(),
                TriggerBuilder.newTrigger().withIdentity(jobName, jobGroup).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
        } catch (SchedulerException e) {
            throw Lang.wrapThrow(e);
        }
    }

    public void delete(String jobName, String jobGroup) {
        try {
            // Also removes the job's triggers. A key that is not scheduled is not an error.
            scheduler.deleteJob(JobKey.jobKey(jobName, jobGroup));
        } catch (SchedulerException e) {
            throw Lang.wrapThrow(e);
        }
    }
}
