/*
 * Tests the inner-variable variant of the unique validator. It claims in its own Redis map,
 * rejects a value another validator has claimed, releases its claims through processAfterInvoke,
 * and refuses getUniqueValueMap before validate.
 */
package com.lc.extension.validation.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;
import com.lc.extension.validation.utils.HandlerValidationUtil;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UniqueHandlerInnerVariableValidatorTest extends TestSupport {

    /**
     * Its key prefix differs from the plain validator's, so the two variants claim in separate
     * maps.
     */
    private final Map<String, Long> claims = claims("$UniqueHandlerInnerVariableValidator$VALUEMAP");

    private static IHandlerValidator<UniqueHandlerValidation> validator() {
        return HandlerValidationUtil.createUniqueHandlerInnerVariableValidator(MANAGER, false, "order", "create", null, null);
    }

    @Test
    void claimsRejectsDuplicateAndReleases() {
        IHandlerValidator<UniqueHandlerValidation> first = validator();
        assertFalse(first.validate("A", "B").hasError());

        HandlerValidationErrors errors = validator().validate("C", "A");
        assertEquals("数据[A]执行[order]处理器的[create]操作已存在", errors.toString());
        // The rejected batch leaves no claim of C behind.
        assertEquals(Set.of("A", "B"), claims.keySet());

        HandlerValidationUtil.processAfterInvoke(first);
        assertTrue(claims.isEmpty());
    }

    @Test
    void uniqueValueMapBeforeValidateNamesTheUniqueName() {
        IHandlerValidator<UniqueHandlerValidation> validator = validator();
        validator.setUniqueName("order.create");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, validator::getUniqueValueMap);
        // The message names the unique name set on the validator.
        assertEquals("'order.create' uniqueValueMap 为空", e.getMessage());
    }
}
