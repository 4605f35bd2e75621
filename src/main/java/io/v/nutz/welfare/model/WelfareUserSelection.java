/*
 * A user's choice of one option in a project, plus mailing address, courier number and signature;
 * a user who picks several options has several rows.
 */
package io.v.nutz.welfare.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 人员的选择
 */
@Data
@Table("welfare_project_user_selection")
public class WelfareUserSelection {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /**
     * Holds the project id; the statistics queries join it to welfare_list.projectId.
     */
    private String welfareId;
    private String selectUserId;
    private String selectOptionId;
    private String receiveAddress;
    private String courierNumber;
    private String userSign;
}
