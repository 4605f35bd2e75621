/*
 * Serves the login page and checks a posted login name and password through Shiro.
 */
package io.v.nutz.sys.shiro;

import cn.wizzer.framework.base.Result;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

/**
 * 表单登录
 */
@IocBean
@At("/platform/login")
public class LoginController {

    @At("")
    @Ok("beetl:/platform/login.html")
    public void index() {
    }

    @At
    @POST
    @Ok("json")
    public Object doLogin(String loginname, String password) {
        try {
            // SysUserRealm looks the user up, and its SHA-256 matcher compares the password.
            SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
            return Result.success();
        } catch (AuthenticationException e) {
            // An unknown user and a wrong password both end here with the same message.
            return Result.error("用户名或密码错误");
        }
    }
}
