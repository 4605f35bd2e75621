/*
 * End-to-end tests of welfare-member checking. An admin creates a yearly task that opens one
 * sub-task per union. A union reviews its members, submits a change and finishes. The school view
 * then counts members and pending changes per union.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * 福利会员核查：任务、工会核查与学校汇总
 */
public class WelfareMemberCheckTest extends WelfareTestBase {

    static final String CHECK = "/platform/welfareMember/check/";

    /**
     * Creates a task starting in 2026 and returns its id, taken as the first task listed for 2026.
     */
    static String addTask(HttpClient admin) throws Exception {
        post(admin, CHECK + "task/doAdd", "startTime", "2026-03-01 00:00:00");
        return post(admin, CHECK + "task/getAllTask", "year", "2026").getList("data", NutMap.class).get(0).getString("id");
    }

    @Test
    public void tasksAreAddedPerUnionEditedAndDeleted() throws Exception {
        HttpClient admin = admin();
        String id = addTask(admin);
        // The new task gets one union sub-task for each of gh1 and gh2.
        assertEquals(List.of("gh1", "gh2"), dao.query("member_check_union_task", Cnd.where("taskId", "=", id).asc("unionId")).stream().map(r -> r.getString("unionId")).toList());
        post(admin, CHECK + "task/doEdit", "id", id, "startTime", "2027-01-05 00:00:00");
        // Moving the start time to 2027 takes the task out of the 2026 listing and into 2027.
        assertEquals(0, post(admin, CHECK + "task/pageData", "year", "2026").getAs("data", NutMap.class).getInt("totalCount"));
        assertEquals(1, post(admin, CHECK + "task/pageData", "year", "2027").getAs("data", NutMap.class).getInt("totalCount"));
        post(admin, CHECK + "task/doDelete", "id", id);
        // Deleting the task removes its union sub-tasks with it.
        assertEquals(0, dao.count("member_check_task") + dao.count("member_check_union_task"));
    }

    @Test
    public void aUnionSubmitsAChangeAndFinishesWhileTheSchoolSeesItWaiting() throws Exception {
        String taskId = addTask(admin());
        HttpClient union = login("gh1admin", "123456");
        // The filters changed=1 and welfareMember=1 narrow gh1's members down to t001.
        List<NutMap> users = post(union, CHECK + "union/pageData", "taskId", taskId, "changed", "1", "welfareMember", "1").getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(List.of("t001"), users.stream().map(u -> u.getString("loginname")).toList());
        // With no filters, gh1admin sees three users in total.
        assertEquals(3, post(union, CHECK + "union/pageData").getAs("data", NutMap.class).getInt("totalCount"));
        // Moves u2 to unit dw3 and union gh2, which leaves a change waiting for the school.
        post(union, CHECK + "union/doSubmitChangeUser", "taskId", taskId, "userId", "u2", "currentUnitId", "dw3", "currentUnionId", "gh2", "remark", "调往数学系");
        // After checkAgain the union's status reads false; submitCheck then sets it to true.
        post(union, CHECK + "union/checkAgain", "taskId", taskId);
        assertEquals(false, post(union, CHECK + "union/getUnionTaskStatus", "taskId", taskId, "unionId", "gh1").getBoolean("data"));
        post(union, CHECK + "union/submitCheck", "taskId", taskId);
        assertEquals(true, post(union, CHECK + "union/getUnionTaskStatus", "taskId", taskId, "unionId", "gh1").getBoolean("data"));
        List<NutMap> unions = post(admin(), CHECK + "school/pageData", "taskId", taskId).getList("data", NutMap.class);
        // gh1 is finished, with 2 members and 1 change awaiting the school; gh2 has not finished
        // and has nothing waiting.
        assertEquals(List.of("机关工会:是:2:1", "理学院工会:否:1:0"), unions.stream().map(u -> u.getString("unionname") + ":" + u.getString("isFinishText") + ":" + u.getInt("memberNum") + ":" + u.getInt("notCheckNum")).toList());
        List<NutMap> waiting = post(admin(), CHECK + "school/getNotCheckUsers", "taskId", taskId, "unionId", "gh1").getList("data", NutMap.class);
        // The waiting change is t002's, in state 60.
        assertEquals(List.of("t002:60"), waiting.stream().map(u -> u.getString("loginName") + ":" + u.getInt("stateId")).toList());
    }
}
