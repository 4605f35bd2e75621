/*
 * One row per user on a welfare project's list, recording the welfare unit they are counted under
 * and whether they have received it.
 */
package io.v.nutz.welfare.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 福利发放名单
 */
@Data
@Table("welfare_list")
public class WelfareList {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String projectId;
    private String userId;
    private String welfareUnitId;
    private Boolean isReceive;
}
