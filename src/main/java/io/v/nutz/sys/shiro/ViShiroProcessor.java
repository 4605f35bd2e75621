/*
 * Adds a class-level authentication check in front of the standard Shiro action processing.
 */
package io.v.nutz.sys.shiro;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.integration.shiro.NutShiroProcessor;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionInfo;
import org.nutz.mvc.NutConfig;

/**
 * NutShiroProcessor 只看方法上的注解，这里再处理类上的 @RequiresAuthentication
 */
public class ViShiroProcessor extends NutShiroProcessor {

    private boolean requiresAuthentication;

    @Override
    public void init(NutConfig config, ActionInfo ai) throws Throwable {
        super.init(config, ai);
        // Computed once per action at setup, from the module class.
        requiresAuthentication = ai.getModuleType().isAnnotationPresent(RequiresAuthentication.class);
    }

    @Override
    public void process(ActionContext ac) throws Throwable {
        if (requiresAuthentication && !SecurityUtils.getSubject().isAuthenticated()) {
            // The chain stops here. Subjects that are remembered but not logged in are rejected
            // too, because isAuthenticated is false for them.
            whenUnauthenticated(ac, new UnauthenticatedException());
            return;
        }
        super.process(ac);
    }
}
