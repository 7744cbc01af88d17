/*
 * Defines the contract for validators that check values for uniqueness, plus the hooks
 * implementations use to store their per-call state. The defaults describe a validator that
 * accepts everything: validate returns the shared NO_ERROR, skipping is off and processAfterInvoke
 * does nothing. The storage accessors are left abstract, so an implementation can keep its state
 * in fields or in thread locals.
 */
package com.lc.extension.validation.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * <b>接口描述：</b>验证处理
 *
 * <p>说明：默认的 {@link #validate(List)} 不做校验，直接返回 {@link HandlerValidationErrors#NO_ERROR}</p>
 */
public interface IHandlerValidator<TValidation extends HandlerValidation> {

    /**
     * 校验处理数据的唯一性，可变参数会转为集合后交给 {@link #validate(List)} 处理
     *
     * @param uniqueValues 待校验的处理数据
     */
    default HandlerValidationErrors validate(String... uniqueValues) {
        // Arrays.asList wraps the array as a fixed-size list, so implementations must not add to
        // or remove from it.
        return this.validate(Arrays.asList(uniqueValues));
    }

    /**
     * <b>方法描述：</b>validate
     * <p>说明：验证处理</p>
     */
    default HandlerValidationErrors validate(List<String> uniqueValues) {
        return HandlerValidationErrors.NO_ERROR;
    }

    /**
     * <b>方法描述：</b>processAfterInvoke
     * <p>说明：验证处理器执行完成后操作，回调执行上下文操作</p>
     */
    default void processAfterInvoke() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 中间存储 //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Set<String> getContextUniqueValueSet();

    void setContextUniqueValueSet(Set<String> set);

    /**
     * Optional function applied to a rejected value only to build the error message; when it is
     * null, the raw value is shown.
     */
    Function<String, String> getExecutionForMessage();

    void setExecutionForMessage(Function<String, String> executionForMessage);

    /**
     * <b>方法描述：</b>createUniqueValueMap
     * <p>说明：创建实际验证器的唯一验证存储器</p>
     */
    void createUniqueValueMap();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 下游扩展接口 //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    void setUniqueName(String uniqueName);

    /**
     * <b>方法描述：</b>getUniqueName
     * <p>说明：获取唯一名标识</p>
     */
    String getUniqueName();

    /**
     * <b>方法描述：</b>getValidation
     * <p>说明：获取验证实体</p>
     */
    TValidation getValidation();

    /**
     * <b>方法描述：</b>setValidation
     * <p>说明：设置验证实体</p>
     *
     * @param validation 验证上下文对象
     */
    IHandlerValidator<?> setValidation(TValidation validation);

    /**
     * <b>方法描述：</b>getUniqueValueMap
     * <p>说明：获取实际验证器的唯一验证存储器</p>
     */
    Map<String, Long> getUniqueValueMap();

    /**
     * 获取唯一验证存储器键的前缀
     */
    String getUniqueValueMapKey();

    /**
     * Builds the key under which the value map is registered in the collection manager; the
     * abstract base combines getUniqueValueMapKey with the unique name.
     */
    String genValueMapKey();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 跳过验证处理 //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    default boolean isSkipValidation() {
        return false;
    }

    /**
     * Marks validation as skipped until removeSkipValidation is called; implementations return
     * themselves for chaining.
     */
    IHandlerValidator<?> setSkipValidation();

    void removeSkipValidation();
}
