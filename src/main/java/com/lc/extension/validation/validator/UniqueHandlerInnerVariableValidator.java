/*
 * Stores the per-call validation state of AbstractUniqueHandlerValidator in plain instance fields
 * rather than thread-local ones. createUniqueValueMap fetches the shared map for the current key.
 * clearContext removes this instance's claimed values from that map and resets the entity, name
 * and context set. The skip flag is a marker string, and any non-blank value means skip.
 */
package com.lc.extension.validation.validator;

import cn.hutool.core.lang.Assert;

import com.lc.extension.constants.ResultCode;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 唯一性内部变量验证器
 *
 * <p>One instance holds a single set of state. Concurrent callers on the same instance overwrite
 * each other's validation, name and map.</p>
 */
public class UniqueHandlerInnerVariableValidator extends AbstractUniqueHandlerValidator{

    /**
     * Monitor for clearContext; it serializes clearing, not validation.
     */
    private String lock = "0";

    private static final Logger logger = LoggerFactory.getLogger(UniqueHandlerInnerVariableValidator.class);

    /**
     * Key prefix specific to this class, so its maps are kept apart from those of
     * UniqueHandlerValidator.
     */
    private static final String UNIQUE_VALUE_MAP_KEY = "$"+UniqueHandlerInnerVariableValidator.class.getSimpleName()+"$VALUEMAP";

    /**
     * 唯一存储器，以uniqueName区分
     */
    private Map<String, Long> uniqueValueMap;

    /**
     * 上下文存储器
     */
    private Set<String> contextUniqueValueSet;

    /**
     * 验证器
     */
    private UniqueHandlerValidation validation;

    /**
     * 是否跳过验证
     */
    private String isSkip;

    private String uniqueName;

    private Function<String, String> executionForMessage;

    /**
     * <p>Constructs a new <code>UniqueHandlerInnerVariableValidator</code>.</p>
     */
    public UniqueHandlerInnerVariableValidator(IConcurrentCollectionManager collectionManager, boolean isParallel) {
        super(collectionManager, isParallel);
    }

    /**
     * <p>方法名：getUniqueValueMap</p>
     * <p>说明：获取处理实例的唯一值的存储器</p>
     */
    @Override
    public Map<String, Long> getUniqueValueMap(){
        // Fails with an exception naming the unique name if createUniqueValueMap has not run yet.
        Assert.notNull(uniqueValueMap, String.format(ResultCode.ERROR_UNIQUEVALUEMAP_NULL.getText(), getUniqueName()));
        return uniqueValueMap;
    }

    @Override
    public void createUniqueValueMap() {
        // The key includes the current unique name, so setUniqueName must come first, as validate
        // ensures.
        uniqueValueMap = collectionManager.getMap(genValueMapKey());
    }

    @Override
    public Set<String> getContextUniqueValueSet() {
        return this.contextUniqueValueSet;
    }

    @Override
    public void setContextUniqueValueSet(Set<String> set) {
        this.contextUniqueValueSet = set;
    }

    @Override
    public UniqueHandlerValidation getValidation(){
        return this.validation;
    }

    /**
     * Returns this instance so calls can be chained before validate.
     */
    @Override
    public UniqueHandlerInnerVariableValidator setValidation(UniqueHandlerValidation validation){
        this.validation = validation;
        return this;
    }

    @Override
    public boolean isSkipValidation() {
        // setSkipValidation stores the marker and removeSkipValidation nulls it.
        return StringUtils.isNotBlank(isSkip);
    }

    @Override
    public UniqueHandlerInnerVariableValidator setSkipValidation(){
        // Any non-blank marker works; the stored value itself is never read.
        this.isSkip = "0";
        return this;
    }

    @Override
    public void removeSkipValidation() {
        this.isSkip = null;
    }

    @Override
    public void setUniqueName(String uniqueName){
        this.uniqueName = uniqueName;
    }

    @Override
    public String getUniqueName(){
        return uniqueName;
    }

    @Override
    public Function<String, String> getExecutionForMessage() {
        return executionForMessage;
    }

    @Override
    public void setExecutionForMessage(Function<String , String> executionForMessage) {
        this.executionForMessage = executionForMessage;
    }

    /*************************************************************************************************
     *                              内部变量清理
     *************************************************************************************************/

    @Override
    public void clearContext(){
        synchronized (lock) {
            // Nothing claimed means nothing to release, and the entity, name and map-name
            // registration are then left in place.
            if(Objects.isNull(contextUniqueValueSet)||contextUniqueValueSet.isEmpty()) {
                return;
            }
            // The map name is dropped from the manager first, but the map reference held in the
            // field is still used below to remove each claimed value.
            super.clearContext();
            // 清理处理上下文
            Set<String> contextUniqueValueSetValue = contextUniqueValueSet;
            if(Objects.nonNull(contextUniqueValueSetValue)) {
                Iterator<String> ite = contextUniqueValueSetValue.iterator();
                while (ite.hasNext()) {
                    String key = ite.next();
                    Long previousTimestamp = this.getUniqueValueMap().remove(key);
                    if(logger.isDebugEnabled()) {
                        logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.",
                                getUniqueName(), key, previousTimestamp);
                    }
                }
            }
            // The skip marker, message function and map reference are not reset here.
            contextUniqueValueSet = null;
            validation = null;
            uniqueName = null;
        }
    }

    @Override
    public String getUniqueValueMapKey() {
        return UNIQUE_VALUE_MAP_KEY;
    }

}
