/*
 * Keeps, per thread, a record of which cache ids were added under which transaction name and cache
 * name, so callers can later ask whether an id came from a given transaction, and registers
 * callbacks on Spring's transaction synchronization. The record is a nested map held in a
 * TransmittableThreadLocal: createOrGetDataMap creates it lazily, addTransactionData fills it,
 * isTransactionData queries it, and only clearTransactionData removes it. A blank transaction name
 * bypasses the map, so additions are dropped and lookups answer false. The doBefore and doAfter
 * methods first require an active transaction with synchronization, then wrap the callback in one
 * of the TransactionSynchronization adapters.
 */
package com.lc.extension.tx;

import cn.hutool.core.lang.Assert;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.extension.constants.ResultCode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务帮助类：
 * 1、标记、判断插入数据的来源
 * 2、获取、打印当前执行事务名称
 * 3、事务结束执行前、过程、结束操作
 */
public class TransactionHelper {
    private static final Logger log = LoggerFactory.getLogger(TransactionHelper.class);

    /**
     * [事务名称[缓存名称[缓存标识]]]
     */
    private static final ThreadLocal<Map<String, Map<String, Set<String>>>> transactionData = new TransmittableThreadLocal<>();

    /**
     * Serves as the monitor for the synchronized block in createOrGetDataMap.
     */
    private static String locked = "0";

    /**
     * 事务结束，清除当前事务数据
     */
    public static void clearTransactionData() {
        // Drops the whole per-thread map, covering every transaction name recorded on this thread,
        // not only the current one.
        transactionData.remove();
    }

    /**
     * 添加事务数据
     * @param transactionName 事务名称
     * @param cacheName 缓存名称
     * @param cacheId 缓存标识（ID字段）
     */
    public static void addTransactionData(String transactionName,
                                          String cacheName, String cacheId) {
        // For a blank transaction name the set is a throwaway, so the id is recorded nowhere.
        Set<String> cacheIds = createOrGetCacheIds(transactionName, cacheName);
        cacheIds.add(cacheId);
    }

    public static void addTransactionData(
            String cacheName, String cacheId){
        // Spring returns null as the current name when none is set, so calls outside a named
        // transaction record nothing.
        addTransactionData(getCurrentTransactionName(), cacheName, cacheId);
    }

    /**
     * 初始化当前插入缓存 transactionDataMap 事务数据 结构为
     * [事务名称[缓存名称[缓存标识]]]
     * @param transactionName 事务名称
     * @param cacheName 缓存名称
     */
    private static Set<String> createOrGetCacheIds(String transactionName,String cacheName){
        // Returns a new unstored set, which makes adds vanish and contains() answer false.
        if(StringUtils.isBlank(transactionName)) {
            return new HashSet<>();
        }
        // Missing levels are created and stored, so even a lookup leaves entries behind: querying
        // ("tx", "user", "1") on an empty map leaves {"tx": {"user": []}} and returns false.
        Map<String, Map<String, Set<String>>> dataMap = createOrGetDataMap();
        Map<String, Set<String>> transactionDataMap = dataMap.get(transactionName);
        if(Objects.isNull(transactionDataMap)){
            transactionDataMap = new HashMap<>();
            dataMap.put(transactionName, transactionDataMap);
        }

        Set<String> cacheIds = transactionDataMap.get(cacheName);
        if(Objects.isNull(cacheIds)){
            cacheIds = new HashSet<>();
            transactionDataMap.put(cacheName, cacheIds);
        }
        return cacheIds;
    }

    public static boolean isTransactionData(String transactionName, String cacheName,
                                         String cacheId) {
        // A blank id answers false before the map is touched, so no empty entries are created.
        if(StringUtils.isBlank(cacheId)){
            return false;
        }
        Set<String> cacheIds = createOrGetCacheIds(transactionName, cacheName);
        if (cacheIds.contains(cacheId)) {
            return true;
        }
        return false;
    }

    public static boolean isNotTransactionData(String transactionName, String cacheName,
                                            String cacheId){
        return !isTransactionData(transactionName, cacheName, cacheId);
    }

    public static boolean isTransactionData(
            String cacheName, String cacheId){
        return isTransactionData(getCurrentTransactionName(), cacheName, cacheId);
    }

    public static boolean isNotTransactionData(
            String cacheName, String cacheId){

        // Same result as isNotTransactionData with the current transaction name passed explicitly.
        return !isTransactionData(getCurrentTransactionName(), cacheName, cacheId);
    }

    private static Map<String,Map<String, Set<String>>> createOrGetDataMap(){
        // The value is read before entering the lock, and the null check inside uses this earlier
        // read.
        Map<String,Map<String, Set<String>>> dataMap = TransactionHelper.transactionData.get();
        synchronized (locked) {
            if(Objects.isNull(dataMap)){
                TransactionHelper.transactionData.set(new HashMap<>());
            }
        }
        // Re-reads the thread-local so the caller gets the map just set when none existed.
        return TransactionHelper.transactionData.get();
    }

    public static String getCurrentTransactionName(){
        return TransactionSynchronizationManager.getCurrentTransactionName();
    }

    public static void printCurrentTransactionName(){
        if (log.isDebugEnabled()) {
            log.debug("######Current transaction name is {}.", getCurrentTransactionName());
        }
    }

    /**
     * The level is compared against slf4j Level int values; if it matches a level that is
     * disabled, control falls through to the last branch, so level INFO with info off logs at
     * trace when trace is on.
     */
    public static void printCurrentTransactionName(int level){
        if ((Level.DEBUG.toInt() == level) && log.isDebugEnabled()) {
            log.debug("######Current transaction name is {}.", getCurrentTransactionName());
        }
        else if ((Level.INFO.toInt() == level) && log.isInfoEnabled()) {
            log.info("######Current transaction name is {}.", getCurrentTransactionName());
        }
        else if ((Level.WARN.toInt() == level) && log.isWarnEnabled()) {
            log.warn("######Current transaction name is {}.", getCurrentTransactionName());
        }
        else if ((Level.ERROR.toInt() == level) && log.isErrorEnabled()) {
            log.error("######Current transaction name is {}.", getCurrentTransactionName());
        }else if (log.isTraceEnabled()) {
            log.trace("######Current transaction name is {}.", getCurrentTransactionName());
        }
    }

    /**
     * 事务上下文中提交后自行操作实体
     * @param action 回调方法
     */
    public static void doAfterCommit(Runnable action) {
        // Both checks throw with the ResultCode text as message; the scope check runs before
        // registration, which Spring rejects when synchronization is inactive.
        Assert.notNull(action, ResultCode.ERROR_PARAMETER_ACTION_REQUIRED.getText());
        Assert.isTrue(inTransactionScope(), ResultCode.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText());
        // The runner fires only after a successful commit, never after rollback.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAfterCommitRunner(action));
    }

    /**
     * 事务上下文中提交后自行操作实体
     * @param consumer 回调方法
     */
    public static void doAfterCommit(Consumer<Void> consumer) {
        Assert.notNull(consumer, ResultCode.ERROR_PARAMETER_CONSUMER_REQUIRED.getText());
        Assert.isTrue(inTransactionScope(), ResultCode.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText());
        // The consumer is always given null as its argument.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAfterCommitConsumer(consumer));
    }

    /**
     * 事务上下文中完成后自行操作实体
     * @param action 回调方法
     */
    public static void doAfterCompletion(Runnable action) {
        Assert.notNull(action, ResultCode.ERROR_PARAMETER_ACTION_REQUIRED.getText());
        Assert.isTrue(inTransactionScope(), ResultCode.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText());
        // Runs after commit and after rollback alike; the completion status is ignored.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAfterCompletionRunner(action));
    }


    /**
     * 事务上下文中完成后自行操作实体
     * @param consumer 回调方法
     */
    public static void doAfterCompletion(Consumer<Integer> consumer) {
        Assert.notNull(consumer, ResultCode.ERROR_PARAMETER_CONSUMER_REQUIRED.getText());
        Assert.isTrue(inTransactionScope(), ResultCode.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText());
        // The consumer receives Spring's completion status, letting it tell committed from rolled
        // back or unknown.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAfterCompletionConsumer(consumer));
    }

    /**
     * 事务上下文中提交前自行操作实体
     * @param consumer 回调方法
     */
    public static void doBeforeCommit(Consumer<Boolean> consumer) {
        Assert.notNull(consumer, ResultCode.ERROR_PARAMETER_CONSUMER_REQUIRED.getText());
        Assert.isTrue(inTransactionScope(), ResultCode.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText());
        // The consumer receives the transaction's read-only flag and is invoked only on the commit
        // path, before the commit happens.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationBeforeCommitConsumer(consumer));
    }

    /**
     * 判断当前上下文是否在事务范围内
     */
    public static boolean inTransactionScope(){
        /**
         * isActualTransactionActive 这个判断是当前线程中是否是事务，
         * 只有当被事务上注解标注的方法在被调用时，会开启事务，
         * 也可以理解成没有开启事务（没有Transactional注解或异步线程），就不需要注册事件监听了。
         */
        return TransactionSynchronizationManager.isActualTransactionActive() &&
                TransactionSynchronizationManager.isSynchronizationActive();
    }
}
