/*
 * Loads one welfare project with its subjects, each subject's options in optionSort order, and the
 * conditions of its condition structure, using several fetchLinks calls.
 */
package io.v.nutz.welfare.service;

import io.v.nutz.service.ViService;
import io.v.nutz.welfare.model.WelfareProject;
import io.v.nutz.welfare.model.WelfareProjectSubject;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class WelfareProjectService extends ViService<WelfareProject> {

    public WelfareProjectService(Dao dao) {
        super(dao);
    }

    /**
     * 项目及其题目、选项与人员条件
     */
    public WelfareProject projectInfo(String id) {
        WelfareProject project = dao().fetchLinks(fetch(id), "welfareProjectSubjects|conditionStructure");
        // The first fetchLinks does not load nested links, so each subject's options and the
        // structure's conditions are fetched in turn.
        for (WelfareProjectSubject subject : project.getWelfareProjectSubjects()) {
            dao().fetchLinks(subject, "options", Cnd.orderBy().asc("optionSort"));
        }
        if (project.getConditionStructure() != null) {
            dao().fetchLinks(project.getConditionStructure(), "conditions");
        }
        return project;
    }
}
