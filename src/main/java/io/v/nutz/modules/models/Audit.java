/*
 * An audit decision; the chained setters return this, and auditPass defaults to false.
 */
package io.v.nutz.modules.models;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 审核意见
 */
@Data
@Accessors(chain = true)
public class Audit {

    private boolean auditPass;

    private String auditOpinion;
}
