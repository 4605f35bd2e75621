/*
 * Administers welfare projects: a paged listing, saving a project with its nested subjects and
 * options, deleting it together with everything that depends on it, generating its welfare list,
 * and loading one project's detail. save works inside a single Trans block. A new project is
 * inserted with its links, while an existing one has its subjects and options deleted and inserted
 * again from the request. For a flexible project, save also keeps an end-of-activity scheduled
 * task in step, recording it both as a Sys_task and on the task platform and storing its id in
 * taskId. delete uses that taskId and conditionStructureId to remove the task and the condition
 * data before it removes the project rows.
 */
package io.v.nutz.welfare.controller;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.data.service.MatchConditionStructureService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.model.WelfareProjectSubject;
import io.v.nutz.welfare.model.WelfareProjectSubjectOption;
import io.v.nutz.welfare.service.WelfareListService;
import io.v.nutz.welfare.service.WelfareProjectService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/welfare/project/mange")
public class WelfareProjectMangeController {
    /**
     * Job class given to every auto-allocation task that save registers.
     */
    private final String JOB_CLASS = "io.v.nutz.task.job.welfare.welfareJob";
    @Inject
    private WelfareProjectService projectService;
    @Inject
    private WelfareListService listService;
    @Inject
    private TaskPlatformService taskPlatformService;
    @Inject
    private SysTaskService sysTaskService;
    @Inject
    private Vi vi;
    @Inject
    private Dao dao;
    @Inject
    private MatchConditionStructureService matchConditionStructureService;

    @At("")
    @Ok("beetl:/platform/welfare/project/ProjectMange.html")
    @RequiresPermissions("welfare.project.mange")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, Integer year, String name) {
        // created is true when welfare_list already holds at least one row for the project, which
        // is the state that createList produces.
        Sql sql = Sqls.create("SELECT project.*,IF((SELECT count(1) FROM welfare_list WHERE projectId = project.id)>0,TRUE,FALSE) created FROM `welfare_project` project $condition");
        CndPlus cnd = CndPlus.create();
        pageForm.defaultSortDesc("createdAt");
        // The year must match exactly, while name is a contains-style like match that is added
        // only when name is not blank.
        cnd.andExcludeEmpty("year", "=", year);
        if (Strings.isNotBlank(name)) {
            cnd.and(Cnd.likeEX("name", name));
        }
        cnd.and(pageForm);
        sql.setCondition(cnd);
        return projectService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("welfare.project.mange")
    public Object save(WelfareProject project) {
        Trans.exec(() -> {
            // The condition structure is saved first so that its id is already on the project when
            // the project row is inserted or updated.
            if (project.getConditionStructure() != null) {
                project.setConditionStructureId(matchConditionStructureService.save(project.getConditionStructure()).getId());
            }
            // A blank id means a new project. Any other id goes down the replace-and-update
            // branch.
            if (StrUtil.isBlank(project.getId())) {
                // insertWith writes the project and its subjects, but the options need a separate
                // insertLinks call for each inserted subject.
                WelfareProject insertProject = dao.insertWith(project, "welfareProjectSubjects");
                if (Lang.isNotEmpty(insertProject.getWelfareProjectSubjects())) {
                    insertProject.getWelfareProjectSubjects().forEach(v -> {
                        dao.insertLinks(v, "options");
                    });
                }
                // provideTimeEnd and flexible must both be non-null here, because getTime and the
                // Boolean unboxing would fail on null.
                long provideTimeEnd = project.getProvideTimeEnd().getTime();
                long time = new Date().getTime();
                if (project.getFlexible()) {
                    List<WelfareProjectSubject> welfareProjectSubjects = project.getWelfareProjectSubjects();
                    // A flexible project needs at least one subject, and only the first subject's
                    // options are checked for defaults.
                    List<WelfareProjectSubjectOption> options = welfareProjectSubjects.get(0).getOptions();
                    List<WelfareProjectSubjectOption> isDefaultOption = options.stream().filter(op -> op.isDefaultOption()).collect(Collectors.toList());
                    // A task is created only when the end time is still in the future and the
                    // first subject has at least one default option. An end time set for tomorrow
                    // with one default option yields a task, while an end time that has already
                    // passed yields none.
                    if (provideTimeEnd > time && project.getFlexible() && Lang.isNotEmpty(isDefaultOption)) {
                        Sys_task sys_task = new Sys_task();
                        sys_task.setName(project.getName() + "活动结束自动分配");
                        sys_task.setNote(project.getName());
                        sys_task.setJobClass(JOB_CLASS);
                        // The cron expression is derived from provideTimeEnd, so the job fires
                        // when the activity ends. Its data is the JSON object {"welfareId":
                        // project id}.
                        sys_task.setCron(vi.getCron(project.getProvideTimeEnd()));
                        sys_task.setData(Json.toJson(new HashMap<String, Object>() {
                            {
                                put("welfareId", project.getId());
                            }
                        }));
                        sys_task.setDisabled(false);
                        // insert returns the stored task, and its id is used as both key arguments
                        // when the job is registered on the task platform.
                        sys_task = sysTaskService.insert(sys_task);
                        taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
                        project.setTaskId(sys_task.getId());
                        // updateIgnoreNull writes only non-null fields, which here stores the new
                        // taskId on the project row.
                        projectService.updateIgnoreNull(project);
                    }
                }
            } else {
                // Options are deleted first because the subquery finds them through the subject
                // rows, which must still exist at that point. The project id is escaped before it
                // is formatted into the Static clause.
                dao.clear(WelfareProjectSubjectOption.class, Cnd.NEW().and(new Static("subjectId in (select id from welfare_project_subject where projectId = '%s')".formatted(Sqls.escapeSqlFieldValue(project.getId())))));
                dao.clear(WelfareProjectSubject.class, Cnd.where("projectId", "=", project.getId()));
                // This update writes the submitted project fields. taskId is written again at the
                // end, after the task decision is made.
                dao.update(project);
                List<WelfareProjectSubject> newSubject = project.getWelfareProjectSubjects();
                if (Lang.isNotEmpty(newSubject)) {
                    newSubject.forEach(v -> {
                        // A subject without an id gets a new UU32 id and this project's id. A
                        // subject that keeps its id also keeps whatever projectId the request sent
                        // with it.
                        if (v.getId() == null) {
                            v.setId(R.UU32());
                            v.setProjectId(project.getId());
                        }
                        // Explicit Chain inserts keep the ids that already exist, so rows deleted
                        // above come back under the same ids.
                        Chain chain = Chain.make("id", v.getId());
                        chain.add("projectId", v.getProjectId());
                        chain.add("subjectName", v.getSubjectName());
                        chain.add("subjectType", v.getSubjectType());
                        dao.insert(WelfareProjectSubject.class, chain);
                        List<WelfareProjectSubjectOption> options = v.getOptions();
                        // Each subject must carry a non-null options list.
                        options.forEach((o) -> {
                            if (o.getId() == null) {
                                o.setId(R.UU32());
                                o.setSubjectId(v.getId());
                            }
                            Chain optionChain = Chain.make("id", o.getId());
                            optionChain.add("subjectId", o.getSubjectId());
                            optionChain.add("optionName", o.getOptionName());
                            optionChain.add("optionNameId", o.getOptionNameId());
                            optionChain.add("optionType", o.getOptionType());
                            optionChain.add("isDefaultOption", o.isDefaultOption());
                            optionChain.add("isSystemDefault", o.isSystemDefault());
                            optionChain.add("optionSort", o.getOptionSort());
                            optionChain.add("imgUrl", o.getImgUrl());
                            optionChain.add("description", o.getDescription());
                            dao.insert(WelfareProjectSubjectOption.class, optionChain);
                        });
                    });
                }
                long provideTimeEnd = project.getProvideTimeEnd().getTime();
                long time = new Date().getTime();
                if (project.getFlexible()) {
                    List<WelfareProjectSubject> welfareProjectSubjects = project.getWelfareProjectSubjects();
                    List<WelfareProjectSubjectOption> options = welfareProjectSubjects.get(0).getOptions();
                    List<WelfareProjectSubjectOption> isDefaultOption = options.stream().filter(op -> op.isDefaultOption()).collect(Collectors.toList());
                    // Any old task is removed before the new task is decided, so each save of a
                    // flexible project either replaces the task or leaves taskId null.
                    if (Strings.isNotBlank(project.getTaskId())) {
                        taskPlatformService.delete(project.getTaskId(),project.getTaskId());
                        sysTaskService.delete(project.getTaskId());
                    }
                    if (provideTimeEnd > time && project.getFlexible() && Lang.isNotEmpty(isDefaultOption)) {
                        Sys_task sys_task = new Sys_task();
                        sys_task.setName(project.getName() + "活动结束自动分配");
                        sys_task.setNote(project.getName());
                        sys_task.setJobClass(JOB_CLASS);
                        sys_task.setCron(vi.getCron(project.getProvideTimeEnd()));
                        sys_task.setData(Json.toJson(new HashMap<String, Object>() {
                            {
                                put("welfareId", project.getId());
                            }
                        }));
                        sys_task.setDisabled(false);
                        sys_task = sysTaskService.insert(sys_task);
                        taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
                        project.setTaskId(sys_task.getId());
                    } else {
                        project.setTaskId(null);
                    }
                } else if (Strings.isNotBlank(project.getTaskId())) {
                    // 改为非自选项目：删除原有的自动分配任务
                    taskPlatformService.delete(project.getTaskId(), project.getTaskId());
                    sysTaskService.delete(project.getTaskId());
                    project.setTaskId(null);
                }
                // This second update saves the taskId outcome, which is either a new id or null.
                dao.update(project);
            }
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("welfare.project.mange")
    public Object delete(String id) {
        WelfareProject project = projectService.fetch(id);
        // An unknown id returns without doing anything.
        if (project == null) {
            return null;
        }
        if (Strings.isNotBlank(project.getTaskId())) {
            taskPlatformService.delete(project.getTaskId(), project.getTaskId());
            sysTaskService.delete(project.getTaskId());
        }
        if (Strings.isNotBlank(project.getConditionStructureId())) {
            // The structure's match_condition rows are removed before the structure itself.
            projectService.dao().clear("match_condition",Cnd.where("structureId", "=", project.getConditionStructureId()));
            projectService.dao().delete(MatchConditionStructure.class,project.getConditionStructureId());
        }
        projectService.delete(id);
        // As in save, options are deleted through the subject subquery before the subjects are
        // deleted.
        dao.execute(Sqls.create("delete from welfare_project_subject_option where subjectId in (select id from welfare_project_subject where projectId = @id)").setParam("id", id));
        dao.clear(WelfareProjectSubject.class, Cnd.where("projectId", "=", id));
        // The project's generated welfare list rows are removed last.
        listService.clear(Cnd.where("projectId", "=", id));
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("welfare.project.mange")
    public Object createList(String id) {
        listService.createList(id);
        return null;
    }

    @At
    @ViReturn
    public Object findOne(String id) {
        return projectService.projectInfo(id);
    }

}
