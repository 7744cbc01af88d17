package com.lc.extension.validation.validator;

/**
 * 处理器校验异常接口
 *
 * @param <T> 校验实体 {@link HandlerValidation} 的类型
 */
public interface IHandlerValidationObjectError<T extends HandlerValidation> {

	/**
	 * Returns the validation entity that produced this error.
	 */
	T getValidation();
}
