/*
 * Tests the HandlerValidationErrors that a duplicate claim produces. It covers the values named,
 * filtering a batch down to the values not named, finding errors by validation type or unique
 * name, merging with plain errors, and the shared NO_ERROR instance, which ignores added and
 * merged errors.
 */
package com.lc.extension.validation.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;
import com.lc.extension.validation.utils.HandlerValidationErrorsUtil;
import com.lc.extension.validation.utils.HandlerValidationUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.validation.ObjectError;

class HandlerValidationErrorsTest extends TestSupport {

    /**
     * Each call makes a fresh validator, but claims stay in Redis until TestSupport flushes it
     * before the next test, so a later call sees earlier claims.
     */
    private static HandlerValidationErrors validate(String... values) {
        return HandlerValidationUtil.createUniqueHandlerValidator(MANAGER, false, "order", "create", null, null).validate(values);
    }

    @Test
    void duplicateErrorNamesTheRejectedValue() {
        validate("A", "B");
        // C passes, A is already claimed, and D is never tried, so only A is named.
        HandlerValidationErrors errors = validate("C", "A", "D");

        assertEquals(List.of("A"), errors.getErrorObjects());
        // Filtering keeps the values not named in errors, in input order.
        assertEquals(List.of("C", "D"), errors.filterValidUniqueValues(List.of("C", "A", "D")));
        // The per-value lookup selects the errors for one rejected value; B was not rejected in
        // this batch.
        assertEquals(errors.getErrors(), errors.getErrors("A"));
        assertTrue(errors.getErrors("B").isEmpty());
        assertEquals(List.of("A"), List.copyOf(HandlerValidationErrorsUtil.groupByErrorObject(errors.getErrors()).keySet()));
    }

    @Test
    void validationErrorsAreFoundByTypeAndName() {
        validate("A");
        HandlerValidationErrors errors = validate("A");
        List<IHandlerValidationObjectError<?>> validationErrors = errors.getValidationErrors();

        assertEquals(1, validationErrors.size());
        assertEquals(errors.getErrors(), HandlerValidationErrorsUtil.findErrorsByValidation(validationErrors, UniqueHandlerValidation.class));
        // The unique name is the handler and the execution joined by a dot.
        assertEquals(errors.getErrors(), HandlerValidationErrorsUtil.findErrorsByValidation(validationErrors, "order.create"));
        assertTrue(HandlerValidationErrorsUtil.findErrorsByValidation(validationErrors, "order.delete").isEmpty());
        assertTrue(HandlerValidationErrorsUtil.isCauseByValidation(validationErrors, UniqueHandlerValidation.class));
        assertTrue(HandlerValidationErrorsUtil.isCauseByValidation(validationErrors, "order.create"));
        assertFalse(HandlerValidationErrorsUtil.isCauseByValidation(validationErrors, "order.delete"));
    }

    @Test
    void mergeAndNoError() {
        validate("A");
        HandlerValidationErrors errors = validate("A");
        HandlerValidationErrors merged = new HandlerValidationErrors();
        ObjectError plain = new ObjectError("X", "plain");
        merged.addError(plain);

        merged.merge(errors);
        // NO_ERROR ignores these, so the merge below adds nothing; otherwise the size would be 3.
        HandlerValidationErrors.NO_ERROR.addErrors(errors.getErrors());
        merged.merge(HandlerValidationErrors.NO_ERROR);

        assertEquals(2, merged.getErrors().size());
        // Only errors from validators are returned, not the plain ObjectError.
        assertEquals(errors.getErrors(), merged.getValidationErrors());
        // Messages are joined by a comma and a newline, in the order they were merged.
        assertEquals("plain,\n数据[A]执行[order]处理器的[create]操作已存在", merged.toString());

        HandlerValidationErrors.NO_ERROR.merge(errors);
        assertFalse(HandlerValidationErrors.NO_ERROR.hasError());
        assertEquals("NO ERROR", HandlerValidationErrors.NO_ERROR.toString());
        List<String> values = List.of("A");
        // NO_ERROR returns the very same list, unfiltered.
        assertSame(values, HandlerValidationErrors.NO_ERROR.filterValidUniqueValues(values));
    }
}
