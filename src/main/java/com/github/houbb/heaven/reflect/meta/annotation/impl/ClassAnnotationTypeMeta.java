package com.github.houbb.heaven.reflect.meta.annotation.impl;

import com.github.houbb.heaven.util.common.ArgUtil;

import java.lang.annotation.Annotation;

/**
 * 类上的注解元信息
 */
public class ClassAnnotationTypeMeta extends AbstractAnnotationTypeMeta {

    /**
     * 注解信息
     */
    private Annotation[] annotations;

    /**
     * 构造器
     * @param clazz 类参数信息
     */
    public ClassAnnotationTypeMeta(Class<?> clazz) {
        // Null is rejected before reflection is touched.
        ArgUtil.notNull(clazz, "clazz");

        // Captured once here. Class annotations include inherited ones, and the same array is
        // returned every time.
        this.annotations = clazz.getAnnotations();
    }

    @Override
    protected Annotation[] getAnnotations() {
        return annotations;
    }

}
