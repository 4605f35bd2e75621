/*
 * Shiro realm over sys_user. Authentication loads the user by login name and lets the matcher hash
 * the submitted password. Authorization collects the user's role codes and the permission strings
 * of menus linked to those roles. Both queries run through the strings helper.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_user;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 以 sys_user 登录（密码为 SHA-256），角色与权限来自 sys_role、sys_menu
 */
@IocBean
public class SysUserRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public SysUserRealm() {
        // Stored passwords must be hex SHA-256 without salt, since the authentication info carries
        // no salt.
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", token.getPrincipal()));
        if (user == null) {
            throw new UnknownAccountException();
        }
        // The whole Sys_user becomes the principal, which ShiroUtil.getPrincipalProperty and the
        // cast below rely on.
        return new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userId = ((Sys_user) principals.getPrimaryPrincipal()).getId();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.setRoles(new HashSet<>(strings("SELECT r.code FROM sys_role r JOIN sys_user_role ur ON ur.roleId = r.id WHERE ur.userId = @userId", userId)));
        // Menus without a permission are skipped. A permission reached through several roles
        // collapses into one entry in the info's set.
        info.addStringPermissions(strings("SELECT m.permission FROM sys_menu m JOIN sys_role_menu rm ON rm.menuId = m.id JOIN sys_user_role ur ON ur.roleId = rm.roleId WHERE ur.userId = @userId AND m.permission IS NOT NULL", userId));
        return info;
    }

    private List<String> strings(String sql, String userId) {
        Sql query = Sqls.queryString(sql).setParam("userId", userId);
        dao.execute(query);
        // queryString collects the first column of each row into a String array.
        return Arrays.asList(query.getObject(String[].class));
    }
}
