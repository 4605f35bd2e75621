/*
 * Entity for a login user. SysUserRealm makes the whole object the Shiro principal, and ShiroUtil
 * reads fields such as unitid and unionid from it. password holds the hex SHA-256 the realm
 * checks.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户，登录后作为 Shiro 的 principal
 */
@Data
@Table("sys_user")
public class Sys_user implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    private String id;
    private String loginname;
    private String username;
    private String password;
    private String unitid;
    private String unionid;
}
