/*
 * Names a processor operation by name, action and optional id, and builds the error reported when
 * a value is already claimed for it. Its unique name, name.action, keys the shared value map, so
 * entities with equal name and action share claims. The factories reject blank fields, while the
 * public no-argument constructor leaves them null.
 */
package com.lc.extension.validation.validator;

import cn.hutool.core.lang.Assert;

import com.lc.extension.constants.ResultCode;

import org.springframework.validation.ObjectError;

public class UniqueHandlerValidation implements HandlerValidation {

    /**
     * 唯一标识
     */
    private String id;

    /**
     * 处理名称
     */
    private String name;

    /**
     * 操作
     */
    private String action;

    /**
     * <b>方法描述：</b>createUniqueHandlerValidation
     * <p>说明：创建唯一校验实体</p>
     */
    public static UniqueHandlerValidation createUniqueHandlerValidation(String name, String action) {
        return new UniqueHandlerValidation(name, action);
    }

    /**
     * <b>方法描述：</b>createUniqueHandlerValidation
     * <p>说明：创建唯一校验实体(包含ID)</p>
     */
    public static UniqueHandlerValidation createUniqueHandlerValidation(String id, String name, String action) {
        return new UniqueHandlerValidation(id, name, action);
    }

    public UniqueHandlerValidation() { }

    private UniqueHandlerValidation(String name, String action) {
        Assert.notBlank(name, ResultCode.ERROR_PROCESSOR_NAME_NULL.getText());
        Assert.notBlank(action, ResultCode.ERROR_PROCESSOR_ACTION_NULL.getText());
        this.setName(name);
        this.setAction(action);
    }

    private UniqueHandlerValidation(String id, String name, String action) {
        // Name and action are checked and set before the id is checked, so a blank id fails after
        // they have been assigned.
        this(name, action);
        Assert.notBlank(id, ResultCode.ERROR_PROCESSOR_ID_NULL.getText());
        this.setId(id);
    }

    @Override
    public ObjectError createUniqueHandlerConcurrentError(String uniqueValue){
        // The rejected value becomes the ObjectError's object name, and the message is formatted
        // from the ResultCode text with value, name and action in that order.
        Assert.notBlank(uniqueValue, ResultCode.ERROR_UNIQUE_IDENTIFIER_NULL.getText());
        String format = ResultCode.ERROR_DATA_EXECUTES_PROCESSOR_OPERATION_ALREADY_EXISTS.getText();
        String errorMessage = String.format(format, uniqueValue, name, action);
        UniqueHandlerObjectError uniqueHandlerObjectError = new UniqueHandlerObjectError(uniqueValue, errorMessage);
        // The error keeps a link back to this entity so getValidationErrors can reach it.
        uniqueHandlerObjectError.setValidation(this);
        return uniqueHandlerObjectError;
    }

    @Override
    public ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue) {
        Assert.notBlank(name, ResultCode.ERROR_PROCESSOR_NAME_NULL.getText());
        Assert.notBlank(action, ResultCode.ERROR_PROCESSOR_ACTION_NULL.getText());
        // Overwrites this entity's name and action before building the message, so the entity
        // afterwards reports the passed values.
        this.setName(name);
        this.setAction(action);
        return createUniqueHandlerConcurrentError(uniqueValue);
    }

    /**
     * <b>方法描述：</b>getUniqueName
     * <p>说明：唯一名称标识</p>
     */
    @Override
    public String getUniqueName() {
        // Example: name order and action create give order.create; a null field appears as the
        // text null.
        return this.getName() + "." + this.getAction();
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
}
