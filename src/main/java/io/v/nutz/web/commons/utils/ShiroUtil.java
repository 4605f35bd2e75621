/*
 * Static access to the current Shiro subject's roles and principal fields.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.bean.BeanUtil;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class ShiroUtil {

    /**
     * 当前用户拥有其中任一角色
     */
    public static boolean hasAnyRoles(String[] roles) {
        Subject subject = SecurityUtils.getSubject();
        // Without a principal the result is false, before any role is checked.
        return subject.getPrincipal() != null && Arrays.stream(roles).anyMatch(subject::hasRole);
    }

    /**
     * 逗号分隔的角色列表
     */
    public static boolean hasAnyRoles(String roles) {
        // Parts are not trimmed, so "a, b" checks for the role " b".
        return hasAnyRoles(roles.split(","));
    }

    /**
     * 当前登录用户的属性
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Reads the named bean property of the principal; returns null when no one is logged in.
        return principal == null ? null : BeanUtil.getProperty(principal, property);
    }
}
