/*
 * Quartz job that fills in default answers for a welfare project when it runs.
 */
package io.v.nutz.task.job.welfare;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * 福利项目选择时间结束：名单中未选择的人员分配默认选项
 */
@IocBean
public class welfareJob implements Job {

    @Inject
    private Dao dao;

    @Override
    public void execute(JobExecutionContext context) {
        // The merged data includes the JSON data given to TaskPlatformService.add.
        String welfareId = context.getMergedJobDataMap().getString("welfareId");
        // For each listed user with no selection rows yet, inserts one row per default option of
        // each project subject. A user with any selection is skipped entirely, so reruns add
        // nothing for them.
        dao.execute(Sqls.create("""
                INSERT INTO welfare_project_user_selection (id, welfareId, selectUserId, selectOptionId)
                SELECT UUID(), wl.projectId, wl.userId, wpso.id
                FROM welfare_list wl
                	JOIN welfare_project_subject wps ON wps.projectId = wl.projectId
                	JOIN welfare_project_subject_option wpso ON wpso.subjectId = wps.id AND wpso.isDefaultOption = TRUE
                WHERE wl.projectId = @welfareId
                	AND NOT EXISTS (SELECT 1 FROM welfare_project_user_selection wpus WHERE wpus.welfareId = wl.projectId AND wpus.selectUserId = wl.userId)
                """).setParam("welfareId", welfareId));
    }
}
