package com.lc.extension.validation.validator;

import org.springframework.validation.ObjectError;

/**
 * 处理异常
 */
public class UniqueHandlerObjectError extends ObjectError implements IHandlerValidationObjectError<HandlerValidation> {

    /**
     * Fixed for serialization compatibility, since ObjectError is Serializable.
     */
    private static final long serialVersionUID = 4423255856494644964L;

    private HandlerValidation validation;

    /**
     * <p>Constructs a new <code>UniqueHandlerObjectError</code>.</p>
     */
    public UniqueHandlerObjectError(String objectName, String defaultMessage) {
        // The objectName passed in is the rejected unique value; the entity stays reachable through
        // getValidation().
        super(objectName, defaultMessage);
    }

    @Override
    public HandlerValidation getValidation(){
        return this.validation;
    }

    public void setValidation(HandlerValidation validation){
        this.validation = validation;
    }
}
