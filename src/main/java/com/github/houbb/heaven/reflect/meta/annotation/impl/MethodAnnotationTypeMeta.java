package com.github.houbb.heaven.reflect.meta.annotation.impl;

import com.github.houbb.heaven.util.common.ArgUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 方法上的注解元信息
 */
public class MethodAnnotationTypeMeta extends AbstractAnnotationTypeMeta {

    /**
     * 注解信息
     */
    private Annotation[] annotations;

    /**
     * 构造器
     * @param method 方法参数信息
     */
    public MethodAnnotationTypeMeta(Method method) {
        // Null is rejected before reflection is touched.
        ArgUtil.notNull(method, "method");

        // Captured once at construction. getAnnotations hands back this same array instance on
        // every call.
        this.annotations = method.getAnnotations();
    }

    @Override
    protected Annotation[] getAnnotations() {
        return annotations;
    }

}
