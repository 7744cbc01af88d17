/*
 * Tests TransactionHelper with real transactions from TestSupport. Callbacks registered in a
 * transaction fire only when it ends, in the phases before-commit, after-commit and
 * after-completion, and on rollback only completion fires. Registration outside a transaction is
 * refused, and transaction data is marked by key and value, and optionally by transaction name.
 */
package com.lc.extension.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.transaction.support.TransactionTemplate;

class TransactionHelperTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    void callbacksRunAtTheirPhasesAfterCommit() {
        TransactionTemplate transaction = TestSupport.transaction();
        // Read-only makes the before-commit callback receive true, which the expected list checks.
        transaction.setReadOnly(true);
        transaction.executeWithoutResult(status -> {
            TransactionHelper.doAfterCompletion(() -> events.add("completion"));
            TransactionHelper.doAfterCompletion((Integer s) -> events.add("completion:" + s));
            TransactionHelper.doAfterCommit(() -> events.add("commit"));
            TransactionHelper.doAfterCommit((Void v) -> events.add("commit:" + v));
            TransactionHelper.doBeforeCommit(readOnly -> events.add("before:" + readOnly));
            // Nothing fires while the transaction body is still running.
            assertTrue(events.isEmpty());
        });
        // Order follows the phase, not the order of registration. The after-commit callbacks keep
        // their registration order, the Void form gets null, and the Integer form gets 0, Spring's
        // committed status.
        assertEquals(List.of("before:true", "commit", "commit:null", "completion", "completion:0"), events);
    }

    @Test
    void rollbackRunsOnlyCompletion() {
        TestSupport.transaction().executeWithoutResult(status -> {
            TransactionHelper.doAfterCommit(() -> events.add("commit"));
            TransactionHelper.doBeforeCommit(readOnly -> events.add("before"));
            TransactionHelper.doAfterCompletion((Integer s) -> events.add("completion:" + s));
            status.setRollbackOnly();
        });
        // A rollback skips before-commit and after-commit, and completion gets 1, Spring's
        // rolled-back status.
        assertEquals(List.of("completion:1"), events);
    }

    @Test
    void callbacksAreRefusedOutsideTransaction() {
        assertFalse(TransactionHelper.inTransactionScope());
        for (Executable call : List.<Executable>of(
                () -> TransactionHelper.doAfterCommit(() -> { }),
                () -> TransactionHelper.doAfterCommit((Void v) -> { }),
                () -> TransactionHelper.doAfterCompletion(() -> { }),
                () -> TransactionHelper.doAfterCompletion((Integer s) -> { }),
                () -> TransactionHelper.doBeforeCommit(readOnly -> { }))) {
            // All five ways of registering throw the same message.
            assertEquals("当前线程不在 transactionScope 中", assertThrows(IllegalArgumentException.class, call).getMessage());
        }
    }

    @Test
    void transactionDataIsMarkedPerNamedTransaction() {
        TransactionTemplate transaction = TestSupport.transaction();
        transaction.setName("orders");
        transaction.executeWithoutResult(status -> {
            TransactionHelper.addTransactionData("order", "1");

            assertTrue(TransactionHelper.isTransactionData("order", "1"));
            // The three-argument form also matches the name given by setName, so the check under
            // "other" fails.
            assertTrue(TransactionHelper.isTransactionData("orders", "order", "1"));
            assertTrue(TransactionHelper.isNotTransactionData("order", "2"));
            assertTrue(TransactionHelper.isNotTransactionData("other", "order", "1"));

            // Clearing drops the marks made in the current transaction.
            TransactionHelper.clearTransactionData();
            assertFalse(TransactionHelper.isTransactionData("order", "1"));
        });
    }
}
