/*
 * Adapts a Consumer<Void> to Spring's afterCommit hook for TransactionHelper.doAfterCommit; the
 * consumer is always called with null and runs only after a successful commit.
 */
package com.lc.extension.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 自定义事务操作回调，事务提交后
 */
public class TransactionSynchronizationAfterCommitConsumer implements TransactionSynchronization {

    private Consumer<Void> consumer;

    public TransactionSynchronizationAfterCommitConsumer(Consumer<Void> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void afterCommit() {
        consumer.accept(null);
    }
}
