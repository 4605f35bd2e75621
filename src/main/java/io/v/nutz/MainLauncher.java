/*
 * Boots the application through NbApp and, as an Ioc bean created at startup, rebuilds the Quartz
 * schedule from sys_task rows. It also sets default result views for MVC actions and provides
 * factory beans: two ViService instances bound to entity classes and a non-singleton upload
 * adaptor.
 */
package io.v.nutz;

import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.welfare.model.WelfareMemberApplyRecord;

import org.nutz.boot.NbApp;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.ChainBy;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 启动入口：扫描 io.v.nutz 下的 IocBean，启动 Jetty、Nutz MVC、Shiro、Beetl、Dao 与 Quartz
 */
@IocBean(create = "init")
@ChainBy(args = "mvc/chain.js")
// 未写 @Ok 的动作（如 sendMsg）以 JSON 返回；导出等动作出错时回应 500，而不是空的下载
@Ok("json")
@Fail("http:500")
public class MainLauncher {

    private static final Log log = Logs.get();

    @Inject
    private Dao dao;

    @Inject
    private TaskPlatformService taskPlatformService;

    /**
     * Quartz 任务只在内存中：启动时重新调度 sys_task 中未停用的任务
     */
    public void init() {
        // Rows whose disabled column is NULL do not match the SQL comparison with false, so only
        // rows explicitly set to false are scheduled.
        for (Sys_task task : dao.query(Sys_task.class, Cnd.where("disabled", "=", false))) {
            try {
                // The task id is used as both the Quartz job name and the group, so the same id
                // pair identifies the job for TaskPlatformService.delete.
                taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(), task.getNote(), task.getData());
            } catch (RuntimeException e) {
                // A bad cron expression or job class in one row only logs a warning, and the loop
                // goes on with the remaining tasks.
                log.warnf("定时任务 %s 未能调度：%s", task.getName(), e.getMessage());
            }
        }
    }

    @IocBean(name = "WelfareMemberApplyRecord")
    public ViService<WelfareMemberApplyRecord> welfareMemberApplyRecordService() {
        return new ViService<>(dao, WelfareMemberApplyRecord.class);
    }

    @IocBean(name = "MemberChangeRecord")
    public ViService<MemberChangeRecord> memberChangeRecordService() {
        return new ViService<>(dao, MemberChangeRecord.class);
    }

    // 每个上传动作各用一个适配器
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        // Each lookup gets a new adaptor, and files go under the relative path tmp/upload of the
        // working directory.
        return new UploadAdaptor("tmp/upload");
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }
}
