/*
 * Adapts a Consumer<Integer> to Spring's afterCompletion hook for
 * TransactionHelper.doAfterCompletion, passing on the completion status after either commit or
 * rollback.
 */
package com.lc.extension.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 自定义事务操作回调，事务结束后
 */
public class TransactionSynchronizationAfterCompletionConsumer implements TransactionSynchronization {
    private Consumer<Integer> consumer;

    public TransactionSynchronizationAfterCompletionConsumer(Consumer<Integer> consumer) {
        this.consumer = consumer;
    }

    /**
     * 结束回调
     * @param status 事务状态
     */
    @Override
    public void afterCompletion(int status) {
        // Status is one of TransactionSynchronization's STATUS_COMMITTED, STATUS_ROLLED_BACK or
        // STATUS_UNKNOWN values.
        consumer.accept(status);
    }
}
