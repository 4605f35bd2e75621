/*
 * ViService for matching-rule groups that stores each group together with its conditions.
 */
package io.v.nutz.data.service;

import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class MatchConditionStructureService extends ViService<MatchConditionStructure> {

    public MatchConditionStructureService(Dao dao) {
        super(dao);
    }

    /**
     * 保存条件组及其条件，返回带 id 的条件组
     */
    public MatchConditionStructure save(MatchConditionStructure structure) {
        // Clearing the id makes the insert take the uuid() generated id. insertWith then inserts
        // each condition with its structureId set to that id.
        structure.setId(null);
        return dao().insertWith(structure, "conditions");
    }
}
