package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.v.nutz.welfare.model.WelfareProject;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.Test;
import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * 福利项目管理
 */
public class WelfareProjectTest extends WelfareTestBase {

    static final String SUBJECTS = "[{\"subjectName\":\"礼品\",\"options\":[{\"optionName\":\"大米\",\"optionSort\":1,\"isDefaultOption\":true},{\"optionName\":\"食用油\",\"optionSort\":2}]}]";

    /**
     * 像项目页面一样保存一个自选项目，返回保存后的项目
     */
    static WelfareProject saveFlexible(HttpClient admin, String name, String provideTimeEnd) throws Exception {
        assertEquals(0, post(admin, "/platform/welfare/project/mange/save", "year", "2026", "name", name, "flexible", "true", "provideMode", "2", "signMode", "2",
                "provideTimeStart", "2026-12-01 00:00:00", "provideTimeEnd", provideTimeEnd, "welfareProjectSubjects", SUBJECTS,
                "conditionStructure", "{\"conditions\":[{\"field\":\"personType\",\"op\":\"in\",\"value\":\"jzg,ltx\"}]}").getInt("code"));
        return dao.fetch(WelfareProject.class, Cnd.where("name", "=", name));
    }

    static Scheduler scheduler() {
        return AppContext.getDefault().getIoc().get(Scheduler.class, "scheduler");
    }

    @Test
    public void savesAFlexibleProjectWithSubjectsConditionAndScheduledTask() throws Exception {
        HttpClient admin = admin();
        WelfareProject project = saveFlexible(admin, "春节", "2099-01-20 00:00:00");
        assertTrue(scheduler().checkExists(JobKey.jobKey(project.getTaskId(), project.getTaskId())));
        assertEquals("00 00 00 20 01 ? 2099", dao.fetch("sys_task", Cnd.where("id", "=", project.getTaskId())).getString("cron"));
        NutMap found = post(admin, "/platform/welfare/project/mange/findOne", "id", project.getId()).getAs("data", NutMap.class);
        List<NutMap> subjects = found.getList("welfareProjectSubjects", NutMap.class);
        assertEquals(List.of("大米", "食用油"), subjects.get(0).getList("options", NutMap.class).stream().map(o -> o.getString("optionName")).toList());
        assertEquals("jzg,ltx", found.getAs("conditionStructure", NutMap.class).getList("conditions", NutMap.class).get(0).getString("value"));
    }

    @Test
    public void editReplacesSubjectsAndDropsTheTaskOnceTheEndHasPassed() throws Exception {
        HttpClient admin = admin();
        WelfareProject project = saveFlexible(admin, "中秋", "2099-09-01 00:00:00");
        String subjects = "[{\"subjectName\":\"月饼\",\"options\":[{\"optionName\":\"五仁\",\"isDefaultOption\":true}]}]";
        assertEquals(0, post(admin, "/platform/welfare/project/mange/save", "id", project.getId(), "year", "2026", "name", "中秋", "flexible", "true",
                "provideTimeStart", "2026-09-01 00:00:00", "provideTimeEnd", "2026-09-10 00:00:00", "taskId", project.getTaskId(), "welfareProjectSubjects", subjects).getInt("code"));
        assertFalse(scheduler().checkExists(JobKey.jobKey(project.getTaskId(), project.getTaskId())));
        assertNull(dao.fetch(WelfareProject.class, project.getId()).getTaskId());
        assertEquals(0, dao.count("sys_task"));
        assertEquals(List.of("五仁"), dao.query("welfare_project_subject_option", null).stream().map(o -> o.getString("optionName")).toList());
        WelfareProject fixed = saveFlexible(admin, "国庆", "2099-10-01 00:00:00");
        post(admin, "/platform/welfare/project/mange/save", "id", fixed.getId(), "year", "2026", "name", "国庆", "flexible", "false", "gift", "茶叶",
                "provideTimeStart", "2026-10-01 00:00:00", "provideTimeEnd", "2099-10-01 00:00:00", "taskId", fixed.getTaskId());
        assertFalse(scheduler().checkExists(JobKey.jobKey(fixed.getTaskId(), fixed.getTaskId())));
        assertNull(dao.fetch(WelfareProject.class, fixed.getId()).getTaskId());
    }

    @Test
    public void createListAndTheScheduledJobGiveTheDefaultToThoseWhoChoseNothing() throws Exception {
        HttpClient admin = admin();
        WelfareProject project = saveFlexible(admin, "元旦", "2099-01-01 00:00:00");
        assertEquals(0, post(admin, "/platform/welfare/project/mange/createList", "id", project.getId()).getInt("code"));
        // 条件为教职工与离退休人员中的福利会员：u1、u2（机关工会）与 u3（理学院工会）
        assertEquals(List.of("u1:gh1", "u2:gh1", "u3:gh2"), dao.query("welfare_list", Cnd.orderBy().asc("userId")).stream().map(r -> r.getString("userId") + ":" + r.getString("welfareUnitId")).toList());
        String oil = dao.fetch("welfare_project_subject_option", Cnd.where("optionName", "=", "食用油")).getString("id");
        dao.execute(Sqls.create("INSERT INTO welfare_project_user_selection (id, welfareId, selectUserId, selectOptionId) VALUES ('s1', @p, 'u1', @o)").setParam("p", project.getId()).setParam("o", oil));
        scheduler().triggerJob(JobKey.jobKey(project.getTaskId(), project.getTaskId()));
        for (int i = 0; i < 50 && dao.count("welfare_project_user_selection") < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("u1:食用油", "u2:大米", "u3:大米"), dao.query("welfare_project_user_selection s JOIN welfare_project_subject_option o ON o.id = s.selectOptionId", Cnd.orderBy().asc("selectUserId"))
                .stream().map(r -> r.getString("selectUserId") + ":" + r.getString("optionName")).toList());
        assertTrue(post(admin, "/platform/welfare/project/mange/pageData").getAs("data", NutMap.class).getList("list", NutMap.class).get(0).getBoolean("created"));
    }

    @Test
    public void deleteRemovesTheProjectItsConditionAndItsList() throws Exception {
        HttpClient admin = admin();
        WelfareProject project = saveFlexible(admin, "端午", "2099-06-01 00:00:00");
        post(admin, "/platform/welfare/project/mange/createList", "id", project.getId());
        assertEquals(0, post(admin, "/platform/welfare/project/mange/delete", "id", project.getId()).getInt("code"));
        assertEquals(0, dao.count("welfare_project") + dao.count("welfare_list") + dao.count("match_condition") + dao.count("match_condition_structure"));
    }

    @Test
    public void welfareProjectsAreGroupedByYearNewestFirst() throws Exception {
        dao.execute(Sqls.create("INSERT INTO welfare_project (id, year, name, provideTimeStart) VALUES ('a', 2025, 'A', '2025-02-01'), ('b', 2026, 'B', '2026-01-01'), ('c', 2026, 'C', '2026-09-01')"));
        List<NutMap> years = post(admin(), "/platform/welfare/common/welfareProjects").getList("data", NutMap.class);
        assertEquals(List.of(2026, 2025), years.stream().map(y -> y.getInt("value")).toList());
        assertEquals(List.of("C", "B"), years.get(0).getList("children", NutMap.class).stream().map(p -> p.getString("label")).toList());
    }
}
