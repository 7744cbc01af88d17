/*
 * Collects the ObjectErrors produced by handler validation, together with a state code, and offers
 * queries over them. Whether there is an error depends only on the list, not on the state.
 * Filtering valid values and extracting error objects are delegated to
 * HandlerValidationErrorsUtil.
 */
package com.lc.extension.validation.validator;

import cn.hutool.core.lang.Assert;

import com.lc.extension.constants.ResultCode;
import com.lc.extension.validation.utils.HandlerValidationErrorsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

public class HandlerValidationErrors {

    private static final String NO_ERROR_MESSAGE = "NO ERROR";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Shared result returned when nothing is validated. As a NoError it ignores every add, merge
     * and setter, so it stays error-free.
     */
    public static final HandlerValidationErrors NO_ERROR = new NoError();


    /**
     * 返回状态值
     */
    private int state = 500;

    /**
     * 错误信息
     */
    private List<ObjectError> errors = new ArrayList<ObjectError>();

    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }

    public void addError(ObjectError error) {
        // Rejects null through hutool's Assert, which throws IllegalArgumentException.
        Assert.notNull(error, ResultCode.ERROR_PARAMETER_ERROR_REQUIRED.getText());
        errors.add(error);
    }

    public void addErrors(Collection<ObjectError> errors) {
        // A null or empty collection is ignored.
        if (CollectionUtils.isEmpty(errors)) {
            return;
        }
        this.errors.addAll(errors);
    }


    /**
     * <p>方法名：filterValidUniqueValues</p>
     * <p>说明：过滤处理合法数据返回</p>
     */
    public List<String> filterValidUniqueValues(List<String> uniqueValues) {
        // With no errors, the input list itself is returned, not a copy.
        if (!hasError()) {
            return uniqueValues;
        }
        return HandlerValidationErrorsUtil.filterValidUniqueValues(uniqueValues, this.getErrorObjects());
    }


    /**
     * <p>方法名：getErrorObjects</p>
     * <p>说明：获取所有的错误对象</p>
     */
    public List<Object> getErrorObjects() {
        if (!hasError()) {
            return Collections.emptyList();
        }
        return HandlerValidationErrorsUtil.getErrorObjects(errors);
    }

    public List<ObjectError> getErrors() {
        // Returns the live list, so changes made by the caller change this object.
        return errors;
    }

    public List<ObjectError> getErrors(Object errorObject) {
        Assert.notNull(errorObject, ResultCode.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getText());
        if (!this.hasError()) {
            return Collections.emptyList();
        }

        return HandlerValidationErrorsUtil.getErrors(this.errors, errorObject);
    }

    /**
     * <p>方法名：getValidationErrors</p>
     * <p>说明：获取处理器校验异常数据集</p>
     */
    public List<IHandlerValidationObjectError<?>> getValidationErrors() {
        if (!hasError()) {
            return Collections.emptyList();
        }
        // Keeps only errors that carry their validation entity, such as UniqueHandlerObjectError;
        // plain ObjectErrors are dropped.
        return errors.stream()
                     .filter(e -> e instanceof IHandlerValidationObjectError)
                     .map(e -> (IHandlerValidationObjectError<?>) e)
                     .collect(Collectors.toList());
    }

    public boolean hasError() {
        // A null list, possible after setErrors(null), counts as no error.
        return !CollectionUtils.isEmpty(errors);
    }

    public void merge(HandlerValidationErrors other) {
        if (other == null || CollectionUtils.isEmpty(other.errors)) {
            return;
        }
        this.errors.addAll(other.errors);
    }

    public void setErrors(List<ObjectError> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        if (!hasError()) {
            return NO_ERROR_MESSAGE;
        }

        String[] messages = errors.stream()
                                  .map(e -> e.getDefaultMessage())
                                  .toArray(s -> new String[s]);
        // Messages are joined by a comma and a line break: two errors m1 and m2 give m1, followed
        // by m2 on the next line.
        return String.join("," + LINE_SEPARATOR, messages);
    }

}
