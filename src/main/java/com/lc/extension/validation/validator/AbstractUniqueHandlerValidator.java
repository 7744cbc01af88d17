/*
 * Checks that string values are not already claimed in a shared per-name map, reports duplicates
 * as errors, and leaves the storage of per-call state to subclasses. validate takes the unique
 * name from the validation entity, fetches that name's map, drops blank values and claims each
 * remaining value by putting it with a timestamp; a non-null previous timestamp marks a duplicate.
 * If any duplicate is found, every value the call claimed is released at once. Otherwise the
 * claimed values go into the context set until processAfterInvoke triggers clearContext, so
 * callers set the entity before validate and call processAfterInvoke afterwards.
 */
package com.lc.extension.validation.validator;

import cn.hutool.core.date.SystemClock;

import com.lc.extension.constants.ResultCode;
import com.lc.extension.tx.TransactionHelper;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 * 抽象唯一性验证器
 *
 * <p>Validation state lives in a map per unique name, obtained from the collection manager. A
 * value is claimed by putting it into that map; a non-null previous value means it is already
 * claimed.</p>
 */
public abstract class AbstractUniqueHandlerValidator implements IHandlerValidator<UniqueHandlerValidation> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractUniqueHandlerValidator.class);

    /**
     * 所有唯一性验证器共享的存储器，以唯一性名称区分
     */
    protected IConcurrentCollectionManager collectionManager;

    /**
     * 是否启用并行流方式进行验证数据
     */
    protected boolean isParallel;

    /**
     * The collection manager serves every unique name. isParallel only permits parallel streams,
     * which are used only when a call has more than 10 values.
     */
    public AbstractUniqueHandlerValidator(IConcurrentCollectionManager collectionManager, boolean isParallel) {
        this.collectionManager = collectionManager;
        this.isParallel = isParallel;
    }

    @Override
    public void processAfterInvoke() {
        UniqueHandlerValidation validation = getValidation();
        if(null==validation) {
            return;
        }
        // 有事务，则事务完成后执行上下文清空
        // 其它，则直接执行上下文清空
        if(TransactionHelper.inTransactionScope()) {
            // Inside a transaction scope, clearing is passed to
            // TransactionHelper.doAfterCompletion, so claimed values stay blocked for other
            // callers until the transaction completes.
            TransactionHelper.doAfterCompletion(status->{
                clearContext();
            });
        }else {
            clearContext();
        }
    }

    /**
     * <p>方法名：clearContext</p>
     * <p>说明：清理上下文操作，子类应该继承清理当前子类上下文</p>
     */
    protected void clearContext(){
        // Drops the map registered under the current key from the manager; subclasses call this
        // before removing their own claimed values.
        collectionManager.removeMapName(genValueMapKey());
    }

    @Override
    public HandlerValidationErrors validate(List<String> uniqueValues) {
        // A skipped call, a missing entity, null or empty input and all-blank input each return
        // null rather than an error object, so callers must handle null.
        if(isSkipValidation()){
            return null;
        }
        // The name must be set before the map is created, because createUniqueValueMap looks the
        // map up by genValueMapKey, which appends the unique name.
        createUniqueName();
        createUniqueValueMap();
        UniqueHandlerValidation validation = getValidation();
        if(null==validation) {
            return null;
        }
        // 收集唯一验证数据，并过滤空串
        if(Objects.isNull(uniqueValues) || uniqueValues.isEmpty()) {
            return null;
        }
        uniqueValues = uniqueValues.stream().filter(data->StringUtils.isNotBlank(data)).collect(Collectors.toList());
        if(Objects.isNull(uniqueValues) || uniqueValues.size()==0) {
            return null;
        }else {
            HandlerValidationErrors errors = new HandlerValidationErrors();
            // The state code is set even when no duplicate is found, so callers tell success from
            // failure through hasError, not the state.
            errors.setState(ResultCode.ILLEGAL_HANDLER_VALIDATE.getCode());
            return this.validationUniques( errors, uniqueValues);
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 验证器 //////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>方法名：validationUniques</p>
     * <p>说明：验证唯一值，并将错误写入 errors</p>
     */
    private HandlerValidationErrors validationUniques(HandlerValidationErrors errors, List<String> resolvedUniqueValues){
        // 处理 resolvedUniqueValues 为空的场景
        if(resolvedUniqueValues.size()>0) {
            validateConcurrent(resolvedUniqueValues, errors);
        }
        return errors;
    }

    /**
     * <p>方法名：validateConcurrent</p>
     * <p>说明：并发验证</p>
     */
    private void validateConcurrent(List<String> uniqueValues, HandlerValidationErrors errors) {
        String[] uniqueValuesArray = new String[uniqueValues.size()];
        uniqueValues.toArray(uniqueValuesArray);


        // 并行处理时 tempSet 对象支持并发存储
        final int len = uniqueValues.size();
        // Parallel mode needs both the instance flag and more than 10 values. With isParallel
        // true, 11 values run on a parallel stream with a concurrent key set, while 10 run
        // sequentially into a HashSet sized to the count with load factor 1.
        final boolean parallel = len>10;
        Set<String> tempSet = (parallel&&isParallel?ConcurrentHashMap.newKeySet(len):new HashSet<>(len, 1));
        AtomicBoolean hasError = new AtomicBoolean(false);
        try {
            if(isParallel && parallel) {
                Stream.of(uniqueValuesArray).parallel()
                .forEach(uniqueValue -> validateConcurrent0(tempSet, uniqueValue, hasError, errors, parallel));
            }else {
                Stream.of(uniqueValuesArray)
                .forEach(uniqueValue -> validateConcurrent0(tempSet, uniqueValue, hasError, errors, parallel));
            }
        } finally {
            // The finally block runs even if an element throws, and decides whether this call's
            // claims are released now or kept for clearContext.
            if(hasError.get()) {
                // 如果, 判断有验证错误移除tempSet集合处理
                if (!tempSet.isEmpty()) {
                    // On any duplicate the whole batch is rejected and every value this call newly
                    // claimed is removed from the shared map. Example: [a, b, a] claims a and b,
                    // the second a finds a previous timestamp, and both a and b are then removed.
                    Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry<String, Long> entry = ite.next();
                        if(tempSet.contains(entry.getKey())) {
                            ite.remove();
                        }
                    }
                    tempSet.clear();
                }
            }else {
                if(!CollectionUtils.isEmpty(tempSet)) {
                    // tempSet 集合不为空，则追加到上下文集合中，供清理上下文时使用
                    Set<String> contextUniqueValueSet = getContextUniqueValueSet();
                    // Successful claims are remembered so clearContext can remove them later. A
                    // non-empty existing set is extended; otherwise tempSet itself becomes the
                    // context set.
                    if(Objects.nonNull(contextUniqueValueSet)&&contextUniqueValueSet.size()>0) {
                        contextUniqueValueSet.addAll(tempSet);
                    }else {
                        setContextUniqueValueSet(tempSet);
                    }
                }
            }
        }
    }

    /**
     * <p>方法名：validateConcurrent0</p>
     * <p>说明：并发验证，实际处理单个唯一值的验证</p>
     */
    private void validateConcurrent0(Set<String> tempSet, String uniqueValue, AtomicBoolean hasError, HandlerValidationErrors errors, boolean parallel){
        if(StringUtils.isBlank(uniqueValue)) {
            return;
        }
        // Once a duplicate is seen, later values are not claimed. In a sequential run only the
        // first duplicate is reported, while parallel workers already past this check may add
        // more.
        if(hasError.get()) {
            return;
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Validation '{}' put uniqueValue '{}'.", getUniqueName(), uniqueValue);
        }
        Long currentTimeMillis = SystemClock.now();
        // The put claims and tests in one call: a null result means no earlier claim in this map,
        // so the value joins tempSet.
        Long previousTimestamp = getUniqueValueMap().put(uniqueValue, currentTimeMillis);
        if(logger.isDebugEnabled()) {
            logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.",
                    getUniqueName(), uniqueValue, currentTimeMillis, previousTimestamp);
        }
        if(previousTimestamp==null) {
            tempSet.add(uniqueValue);
        }else {
            // 设置错误参数
            hasError.set(true);

            // 验证信息错误返回
            UniqueHandlerValidation validation = getValidation();
            List<ObjectError> objectErrors = new ArrayList<>();
            // The optional message function changes only the text shown in the error; the map
            // entry keeps the original value.
            if(getExecutionForMessage()!=null) {
                uniqueValue = getExecutionForMessage().apply(uniqueValue);
            }
            ObjectError objectError = validation.createUniqueHandlerConcurrentError(validation.getName(), validation.getAction(), uniqueValue);
            objectErrors.add(objectError);
            // errors holds a plain ArrayList, so parallel workers lock on it before adding.
            if(parallel) {
                synchronized (errors) {
                    errors.addErrors(objectErrors);
                }
            }else {
                errors.addErrors(objectErrors);
            }
        }
    }

    /**
     * <p>方法名：createUniqueName</p>
     * <p>说明：根据验证实体设置唯一名</p>
     */
    private void createUniqueName() {
        UniqueHandlerValidation uniqueHandlerValidation = getValidation();
        if(Objects.nonNull(uniqueHandlerValidation)) {
            setUniqueName(uniqueHandlerValidation.getUniqueName());
        }
    }

    /**
     * <b>方法描述：</b>genValueMapKey
     * <p>说明：生成存储器键，格式为 uniqueValueMapKey:uniqueName</p>
     */
    @Override
    public String genValueMapKey() {
        // Example: prefix $UniqueHandlerValidator$VALUEMAP and unique name order.create give
        // $UniqueHandlerValidator$VALUEMAP:order.create.
        return getUniqueValueMapKey()+ ":" + getUniqueName();
    }

}
