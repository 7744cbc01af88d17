/*
 * Filters, groups and tests lists of validation errors. Two shared predicates match an error
 * either by the unique name of its attached HandlerValidation or by that validation's class, and
 * the find and isCauseByValidation methods apply them to typed errors. getErrorObjects, getErrors
 * and groupByErrorObject work on the objectName each ObjectError carries, and
 * filterValidUniqueValues subtracts those names from a list of values.
 */
package com.lc.extension.validation.utils;

import cn.hutool.core.lang.Assert;

import com.lc.extension.constants.ResultCode;
import com.lc.extension.validation.validator.HandlerValidation;
import com.lc.extension.validation.validator.IHandlerValidationObjectError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 *
 * Errors内的ObjectError工具类
 *
 */
public class HandlerValidationErrorsUtil {

	private static final BiPredicate<IHandlerValidationObjectError<?>, String> matchByValidationName = (error, validationName) -> {
		HandlerValidation validation = error.getValidation();
		// An error with no validation never matches; validationName must not be null, which the
		// callers assert.
		return validation != null && validationName.equals(validation.getUniqueName());
	};

	private static final BiPredicate<IHandlerValidationObjectError<?>, Class<? extends HandlerValidation>> matchByValidationType = (error, validationType) -> {
		HandlerValidation validation = error.getValidation();
		// isAssignableFrom makes subclasses of the given type match too.
		return validation != null && validationType.isAssignableFrom(validation.getClass());
	};

	/**
	 * 过滤有效的唯一值
	 * 
	 * @param uniqueValues
	 * @param errorObjects
	 * @return
	 */
	public static List<String> filterValidUniqueValues(List<String> uniqueValues, List<Object> errorObjects) {
		if (CollectionUtils.isEmpty(uniqueValues)) {
			return Collections.emptyList();
		}
		// subtract removes one occurrence per element of errorObjects, e.g. [a, a, b] minus [a]
		// gives [a, b].
		return ListUtils.subtract(uniqueValues, errorObjects);
	}

	/**
	 * 根据校验类型过滤出ObjectError集合
	 * 
	 * @param objectErrors
	 * @param validationType
	 * @return
	 */
	public static List<ObjectError> findErrorsByValidation(List<IHandlerValidationObjectError<?>> objectErrors, Class<? extends HandlerValidation> validationType) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return Collections.emptyList();
		}
		// The assert comes after the empty check, so a null type with no errors returns an empty
		// list instead of failing.
		Assert.notNull(validationType, ResultCode.ERROR_PARAMETER_VALIDATIONTYPE_REQUIRED.getText());

		// Each matching element is cast to ObjectError, so an implementation that is not one
		// throws ClassCastException.
		return objectErrors.stream().filter(e -> matchByValidationType.test(e, validationType)).map(e -> (ObjectError) e).collect(Collectors.toList());
	}

	/**
	 * 根据校验名称过滤出ObjectError集合
	 * 
	 * @param objectErrors
	 * @param validationName
	 * @return
	 */
	public static List<ObjectError> findErrorsByValidation(List<IHandlerValidationObjectError<?>> objectErrors, String validationName) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return Collections.emptyList();
		}
		Assert.notNull(validationName, ResultCode.ERROR_PARAMETER_VALIDATIONNAME_REQUIRED.getText());

		return objectErrors.stream().filter(e -> matchByValidationName.test(e, validationName)).map(e -> (ObjectError) e).collect(Collectors.toList());
	}

	/**
	 * 根据ObjectError集合，获取所有的错误对象集合
	 * 
	 * @param objectErrors
	 * @return
	 */
	public static List<Object> getErrorObjects(List<ObjectError> objectErrors) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return Collections.emptyList();
		}
		// Keeps distinct non-null object names in first-seen order, e.g. a, b, a gives [a, b].
		return new ArrayList<Object>(objectErrors.stream().map(e -> e.getObjectName()).filter(o -> o != null).collect(Collectors.toCollection(() -> new LinkedHashSet<>(objectErrors.size(), 1.f))));
	}

	/**
	 * 根据错误对象的值，判断对象的错误数集合
	 * 
	 * @param objectErrors
	 * @param errorObject
	 * @return
	 */
	public static List<ObjectError> getErrors(List<ObjectError> objectErrors, Object errorObject) {
		// Checked before the empty test, so a null errorObject fails even when the list is empty.
		Assert.notNull(errorObject, ResultCode.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getText());

		if (CollectionUtils.isEmpty(objectErrors)) {
			return Collections.emptyList();
		}
		// objectName is a String, so an errorObject of another type never matches.
		return objectErrors.stream().filter(e -> Objects.equals(e.getObjectName(), errorObject)).collect(Collectors.toList());
	}

	/**
	 * 根据错误对象的值，集中错误数集合为Map
	 * 
	 * @param objectErrors
	 * @return
	 */
	public static Map<Object, List<ObjectError>> groupByErrorObject(List<ObjectError> objectErrors) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return Collections.emptyMap();
		}

		// groupingBy rejects a null key, so an error without an objectName throws
		// NullPointerException.
		return objectErrors.stream().collect(Collectors.groupingBy(e -> e.getObjectName()));
	}

	public static boolean isCauseByValidation(List<IHandlerValidationObjectError<?>> objectErrors, Class<? extends HandlerValidation> validationType) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return false;
		}
		Assert.notNull(validationType, ResultCode.ERROR_PARAMETER_VALIDATIONTYPE_REQUIRED.getText());

		// Returns true as soon as one error matches; no list is built.
		return objectErrors.stream().anyMatch(e -> matchByValidationType.test(e, validationType));
	}

	public static boolean isCauseByValidation(List<IHandlerValidationObjectError<?>> objectErrors, String validationName) {
		if (CollectionUtils.isEmpty(objectErrors)) {
			return false;
		}
		Assert.notNull(validationName, ResultCode.ERROR_PARAMETER_VALIDATIONNAME_REQUIRED.getText());

		return objectErrors.stream().anyMatch(e -> matchByValidationName.test(e, validationName));
	}

}
