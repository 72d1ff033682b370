package com.github.houbb.heaven.reflect.meta.annotation.impl;

import com.github.houbb.heaven.util.common.ArgUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * 字段上的注解元信息
 */
public class FieldAnnotationTypeMeta extends AbstractAnnotationTypeMeta {

    /**
     * 注解信息
     */
    private Annotation[] annotations;

    /**
     * 构造器
     * @param field 字段参数信息
     */
    public FieldAnnotationTypeMeta(Field field) {
        // Null is rejected before reflection is touched.
        ArgUtil.notNull(field, "field");

        // Captured once at construction. getAnnotations hands back this same array instance on
        // every call.
        this.annotations = field.getAnnotations();
    }

    @Override
    protected Annotation[] getAnnotations() {
        return annotations;
    }

}
