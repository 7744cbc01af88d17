/*
 * Adapts a Consumer<Boolean> to Spring's beforeCommit hook for TransactionHelper.doBeforeCommit,
 * handing it the read-only flag; it runs before commit and is not called when the transaction
 * rolls back.
 */
package com.lc.extension.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 自定义事务操作回调，事务提交前
 */
public class TransactionSynchronizationBeforeCommitConsumer implements TransactionSynchronization {

    private Consumer<Boolean> consumer;

    public TransactionSynchronizationBeforeCommitConsumer(Consumer<Boolean> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void beforeCommit(boolean readOnly) {
        consumer.accept(readOnly);
    }
}
