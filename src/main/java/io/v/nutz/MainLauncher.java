package io.v.nutz;

import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.service.ViService;
import io.v.nutz.welfare.model.WelfareMemberApplyRecord;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.ChainBy;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 启动入口：扫描 io.v.nutz 下的 IocBean，启动 Jetty、Nutz MVC、Shiro、Beetl、Dao 与 Quartz
 */
@IocBean
@ChainBy(args = "mvc/chain.js")
// 未写 @Ok 的动作（如 sendMsg）以 JSON 返回
@Ok("json")
public class MainLauncher {

    @IocBean(name = "WelfareMemberApplyRecord")
    public ViService<WelfareMemberApplyRecord> welfareMemberApplyRecordService(@Inject Dao dao) {
        return new ViService<>(dao, WelfareMemberApplyRecord.class);
    }

    @IocBean(name = "MemberChangeRecord")
    public ViService<MemberChangeRecord> memberChangeRecordService(@Inject Dao dao) {
        return new ViService<>(dao, MemberChangeRecord.class);
    }

    // 每个上传动作各用一个适配器
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        return new UploadAdaptor("tmp/upload");
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }
}
