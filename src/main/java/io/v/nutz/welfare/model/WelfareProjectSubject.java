/*
 * A question in a welfare project, linked by projectId. Its options are loaded through the
 * subjectId link only when fetchLinks asks for them, as projectInfo does in optionSort order.
 */
package io.v.nutz.welfare.model;

import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 福利项目的题目
 */
@Data
@Table("welfare_project_subject")
public class WelfareProjectSubject {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String projectId;
    private String subjectName;
    private Integer subjectType;
    @Many(field = "subjectId")
    private List<WelfareProjectSubjectOption> options;
}
