/*
 * Describes a validation entity that builds duplicate-value errors and supplies the unique name
 * used to key storage.
 */
package com.lc.extension.validation.validator;

import org.springframework.validation.ObjectError;

public interface HandlerValidation {

    ObjectError createUniqueHandlerConcurrentError(String uniqueValue);

    ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue);

    /**
     * 唯一名称标识
     */
    String getUniqueName();
}
