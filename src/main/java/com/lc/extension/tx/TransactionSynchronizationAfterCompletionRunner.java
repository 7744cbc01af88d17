/*
 * Runs a Runnable from Spring's afterCompletion hook for TransactionHelper.doAfterCompletion; it
 * fires after commit and rollback alike, discarding the status.
 */
package com.lc.extension.tx;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 自定义事务操作回调，事务结束后
 */
public class TransactionSynchronizationAfterCompletionRunner implements TransactionSynchronization {

    private Runnable action;

    public TransactionSynchronizationAfterCompletionRunner(Runnable action) {
        this.action = action;
    }

    @Override
    public void afterCompletion(int status) {
        action.run();
    }
}
