/*
 * Builds ready-to-use uniqueness validators. Each factory creates the validator around the given
 * collection manager and parallel flag, and attaches a UniqueHandlerValidation made from name and
 * action. It then applies the optional message formatter and skip flag. processAfterInvoke is the
 * matching call once the handler has run.
 */
package com.lc.extension.validation.utils;

import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerInnerVariableValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;
import com.lc.extension.validation.validator.UniqueHandlerValidator;

import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 自定义校验规则
 *
 */
public class HandlerValidationUtil {

	/**
	 * 创建添加唯一校验
	 * 
	 * @param name   唯一名称
	 * @param action
	 * @return
	 */
	public static UniqueHandlerValidation createUniqueHandlerValidation(String name, String action) {
		// Delegates unchanged to the static factory on UniqueHandlerValidation.
		return UniqueHandlerValidation.createUniqueHandlerValidation(name, action);
	}

	/**
	 * 创建UniqueHandlerValidation唯一性校验的验证器
	 * 
	 * @param collectionManager     若干set容器处理的公用类
	 * @param isParallel            是否是并行执行
	 * @param name                  唯一元素标识对应的属性名称
	 * @param action                动作常量的枚举
	 * @param skip                  非空字符则跳过校验
	 * @param executionForMessage   校验的失败的备注显示的对象自定义的拼接方式
	 * @return
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator(IConcurrentCollectionManager collectionManager, boolean isParallel, String name, String action, String skip, Function<String, String> executionForMessage) {
		UniqueHandlerValidator validator = new UniqueHandlerValidator(collectionManager, isParallel);
		UniqueHandlerValidation validation = createUniqueHandlerValidation(name, action);
		validator.setValidation(validation);

		// A null formatter leaves the validator's own message formatting untouched.
		if (Objects.nonNull(executionForMessage)) {
			validator.setExecutionForMessage(executionForMessage);
		}

		// Only whether skip is blank matters: any non-blank text turns skipping on, and the text
		// itself is not kept; null, empty or whitespace leaves validation active.
		if (StringUtils.isNotBlank(skip)) {
			validator.setSkipValidation();
		}

		return validator;
	}

	/**
	 * 创建变量内部的UniqueHandlerValidation唯一性校验的验证器
	 * 
	 * @param collectionManager     若干set容器处理的公用类
	 * @param isParallel            是否是并行执行
	 * @param name                  唯一元素标识对应的属性名称
	 * @param action                动作常量的枚举
	 * @param skip                  非空字符则跳过校验
	 * @param executionForMessage   校验的失败的备注显示的对象自定义的拼接方式
	 * @return
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerInnerVariableValidator(IConcurrentCollectionManager collectionManager, boolean isParallel, String name, String action, String skip, Function<String, String> executionForMessage) {
		// Same steps as createUniqueHandlerValidator, differing only in the validator class
		// created.
		UniqueHandlerInnerVariableValidator validator = new UniqueHandlerInnerVariableValidator(collectionManager, isParallel);
		UniqueHandlerValidation validation = createUniqueHandlerValidation(name, action);
		validator.setValidation(validation);

		if (Objects.nonNull(executionForMessage)) {
			validator.setExecutionForMessage(executionForMessage);
		}

		if (StringUtils.isNotBlank(skip)) {
			validator.setSkipValidation();
		}

		return validator;
	}

	/**
	 * 执行后调用验证器的processAfterInvoke进行清理
	 * 
	 * @param validator
	 */
	public static void processAfterInvoke(IHandlerValidator<UniqueHandlerValidation> validator) {
		// A null validator is ignored, so this can be called even when no validator was created.
		if (Objects.nonNull(validator)) {
			validator.processAfterInvoke();
		}
	}

}
