/*
 * Adapts a Runnable to Spring's afterCommit hook for TransactionHelper.doAfterCommit, so the
 * action runs only once the transaction has committed.
 */
package com.lc.extension.tx;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 自定义事务操作回调，事务提交后
 */
public class TransactionSynchronizationAfterCommitRunner implements TransactionSynchronization {

    private Runnable action;

    public TransactionSynchronizationAfterCommitRunner(Runnable action) {
        this.action = action;
    }

    @Override
    public void afterCommit() {
        action.run();
    }
}
