/*
 * A welfare project for one year and festival, with its hand-out window, choice and signing rules,
 * and links to its person conditions and its subjects.
 */
package io.v.nutz.welfare.model;

import io.v.nutz.data.model.MatchConditionStructure;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 福利项目
 */
@Data
@Table("welfare_project")
public class WelfareProject {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private Integer year;
    private String name;
    private String festival;
    // 非自选项目的礼品
    private String gift;
    private Date provideTimeStart;
    private Date provideTimeEnd;
    // 是否自选
    private Boolean flexible;
    /**
     * Code 2 means mailing to each person, as in WelfareProvideMode.
     */
    private Integer provideMode;
    // 2：需要签名
    private Integer signMode;
    private String taskId;
    private String conditionStructureId;
    @Prev(els = @EL("now()"))
    private Date createdAt;
    /**
     * Filled only when fetchLinks names conditionStructure; a plain fetch leaves it null.
     */
    @One(field = "conditionStructureId")
    private MatchConditionStructure conditionStructure;
    @Many(field = "projectId")
    private List<WelfareProjectSubject> welfareProjectSubjects;
}
