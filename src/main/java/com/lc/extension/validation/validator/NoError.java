package com.lc.extension.validation.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.validation.ObjectError;

/**
 * The shared no-op result. Adds, merges, setErrors and setState are ignored, so it always reports
 * no errors.
 */
public class NoError extends HandlerValidationErrors {

    @Override
    public void setState(int state) {
    }

    @Override
    public void addError(ObjectError error) {
    }

    @Override
    public void addErrors(Collection<ObjectError> errors) {
    }

    @Override
    public List<ObjectError> getErrors() {
        // Returns an empty unmodifiable list, independent of the inherited field.
        return Collections.emptyList();
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public void merge(HandlerValidationErrors other) {
    }

    @Override
    public void setErrors(List<ObjectError> errors) {
    }

}
