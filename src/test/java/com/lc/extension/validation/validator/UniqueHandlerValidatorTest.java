/*
 * Tests the Redis-backed unique validator for order.create. It covers claiming and releasing,
 * rejection of the whole batch on a duplicate, the null result when nothing is checked, the
 * message hook, parallel claiming, and release deferred to the end of a transaction.
 */
package com.lc.extension.validation.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;
import com.lc.extension.constants.ResultCode;
import com.lc.extension.validation.utils.HandlerValidationUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UniqueHandlerValidatorTest extends TestSupport {

    private final Map<String, Long> claims = claims("$UniqueHandlerValidator$VALUEMAP");

    /**
     * A null skip and a null message function mean that no skip applies and messages show the raw
     * value.
     */
    private static IHandlerValidator<UniqueHandlerValidation> validator(boolean isParallel, String skip, Function<String, String> executionForMessage) {
        return HandlerValidationUtil.createUniqueHandlerValidator(MANAGER, isParallel, "order", "create", skip, executionForMessage);
    }

    @Test
    void claimsValuesAndReleasesThemAfterInvoke() {
        IHandlerValidator<UniqueHandlerValidation> first = validator(false, null, null);
        HandlerValidationErrors errors = first.validate("A", "B");

        assertFalse(errors.hasError());
        assertEquals(Set.of("A", "B"), claims.keySet());

        // Outside a transaction, processAfterInvoke releases the claims at once.
        HandlerValidationUtil.processAfterInvoke(first);
        assertTrue(claims.isEmpty());
    }

    @Test
    void duplicateRejectsTheWholeBatch() {
        validator(false, null, null).validate("A", "B");

        HandlerValidationErrors errors = validator(false, null, null).validate("C", "A", "D");

        assertTrue(errors.hasError());
        // The state is ILLEGAL_HANDLER_VALIDATE's code, 6020122, which ResultCode.get maps back to
        // that constant.
        assertEquals(ResultCode.ILLEGAL_HANDLER_VALIDATE.getCode(), errors.getState());
        assertEquals("数据[A]执行[order]处理器的[create]操作已存在", errors.toString());
        // C was claimed before A failed and is released again; D was never claimed.
        assertEquals(Set.of("A", "B"), claims.keySet());
    }

    @Test
    void skipEmptyAndBlankGiveNull() {
        // With the skip value "1", validate claims nothing and returns null.
        assertNull(validator(false, "1", null).validate("A"));
        assertNull(validator(false, null, null).validate(Collections.emptyList()));
        // Blank and empty values are dropped, and when none remain the result is null.
        assertNull(validator(false, null, null).validate(" ", ""));
        assertTrue(claims.isEmpty());
    }

    @Test
    void executionForMessageChangesTheShownValue() {
        validator(false, null, null).validate("A");

        HandlerValidationErrors errors = validator(false, null, value -> "order " + value).validate("A");

        // The function changes only the value shown in the message.
        assertEquals("数据[order A]执行[order]处理器的[create]操作已存在", errors.toString());
    }

    @Test
    void parallelModeClaimsEveryValue() {
        List<String> values = IntStream.range(0, 40).mapToObj(String::valueOf).collect(Collectors.toList());

        assertFalse(validator(true, null, null).validate(values).hasError());
        assertEquals(Set.copyOf(values), claims.keySet());

        // The second run is rejected, and the count stays at 40: no value is claimed twice and the
        // first batch keeps its claims.
        HandlerValidationErrors errors = validator(true, null, null).validate(values);
        assertTrue(errors.hasError());
        assertEquals(40, claims.size());
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void processAfterInvokeInTransactionReleasesOnCompletion(boolean rollback) {
        // Inside a transaction the release waits for completion, so A stays claimed in the body;
        // both commit and rollback release it, which is checked once the template returns.
        transaction().executeWithoutResult(status -> {
            IHandlerValidator<UniqueHandlerValidation> validator = validator(false, null, null);
            validator.validate("A");
            HandlerValidationUtil.processAfterInvoke(validator);
            assertEquals(Set.of("A"), claims.keySet());
            if (rollback) {
                status.setRollbackOnly();
            }
        });
        assertTrue(claims.isEmpty());
    }
}
