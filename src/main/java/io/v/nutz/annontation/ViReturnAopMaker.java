/*
 * Builds the interceptor that Nutz AOP wraps around each @ViReturn method. It rejects blank
 * @ViRequired arguments, then turns the method's outcome into a Result.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import org.nutz.aop.InterceptorChain;
import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 处理 @ViReturn 与 @ViRequired
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    private static final Log log = Logs.get();

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        // Parameters are read once per method. The name in the error comes from reflection, so it
        // is argN unless the class was compiled with parameter names.
        Parameter[] parameters = method.getParameters();
        return List.of((InterceptorChain chain) -> {
            Object[] args = chain.getArgs();
            for (int i = 0; i < parameters.length; i++) {
                // An argument counts as empty when it is null or its toString is blank, such as "
                // ". In that case the target method is never called.
                if (parameters[i].isAnnotationPresent(ViRequired.class) && Strings.isBlank(args[i] == null ? null : args[i].toString())) {
                    chain.setReturnValue(Result.error(parameters[i].getName() + "不能为空"));
                    return;
                }
            }
            try {
                chain.doChain();
                Object value = chain.getReturn();
                // A method that already returns a Result is passed through as is, so it is not
                // wrapped twice.
                chain.setReturnValue(value instanceof Result ? value : Result.success(value));
            } catch (Throwable e) {
                // Unwrapping reaches the exception the method itself threw, and that exception's
                // message becomes the error text.
                Throwable cause = Lang.unwrapThrow(e);
                log.warn(method.getName(), cause);
                chain.setReturnValue(Result.error(cause.getMessage()));
            }
        });
    }
}
