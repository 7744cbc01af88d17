/*
 * Stores the per-call validation state of AbstractUniqueHandlerValidator in
 * TransmittableThreadLocal slots, so one instance can serve many threads at once. Each thread sets
 * its own entity, unique name, value map and context set. The value maps themselves come from the
 * shared collection manager, so claims still conflict across threads. clearContext removes this
 * thread's claimed values from the map and then removes the thread-local entries.
 */
package com.lc.extension.validation.validator;

import com.alibaba.ttl.TransmittableThreadLocal;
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
 * <h3>该验证器采用线程上下文存储验证数据</h3>
 *
 * <p>All per-call state is kept in TransmittableThreadLocal, so each thread, and tasks passed on
 * from it, sees its own values.</p>
 */
public class UniqueHandlerValidator extends AbstractUniqueHandlerValidator {

    private static final Logger logger = LoggerFactory.getLogger(UniqueHandlerValidator.class);

    /**
     * Monitor for clearContext, serializing clearing across threads.
     */
    private String lock = "0";

    /**
     * Key prefix specific to this class, distinct from the one used by
     * UniqueHandlerInnerVariableValidator.
     */
    private final static String UNIQUE_VALUE_MAP_KEY = "$"+UniqueHandlerValidator.class.getSimpleName()+"$VALUEMAP";

    /**
     * 唯一存储器
     */
    private ThreadLocal<Map<String, Long>> uniqueValueMap = new TransmittableThreadLocal<>();

    /**
     * 上下文存储器
     */
    private ThreadLocal<Set<String>> contextUniqueValueSet = new TransmittableThreadLocal<>();

    /**
     * 验证器
     */
    private ThreadLocal<UniqueHandlerValidation> validation = new TransmittableThreadLocal<>();

    /**
     * 是否跳过验证
     */
    private ThreadLocal<String> isSkip = new TransmittableThreadLocal<>();

    private ThreadLocal<String> uniqueName = new TransmittableThreadLocal<>();

    private ThreadLocal<Function<String, String>> executionForMessage = new TransmittableThreadLocal<>();

    /**
     * <p>Constructs a new <code>UniqueHandlerValidator</code>.</p>
     */
    public UniqueHandlerValidator(IConcurrentCollectionManager collectionManager, boolean isParallel) {
        super(collectionManager, isParallel);
    }

    @Override
    public Function<String, String> getExecutionForMessage() {
        return executionForMessage.get();
    }

    @Override
    public void setExecutionForMessage(Function<String , String> executionForMessage) {
        this.executionForMessage.set(executionForMessage);
    }

    @Override
    public String getUniqueName() {
        return uniqueName.get();
    }

    @Override
    public boolean isSkipValidation() {
        // Any non-blank marker means skip; setSkipValidation stores one and removeSkipValidation
        // removes the entry.
        return StringUtils.isNotBlank(isSkip.get());
    }

    @Override
    public UniqueHandlerValidator setSkipValidation(){
        this.isSkip.set("0");
        return this;
    }

    @Override
    public void removeSkipValidation(){
        this.isSkip.remove();
    }

    @Override
    public UniqueHandlerValidation getValidation(){
        return this.validation.get();
    }

    @Override
    public UniqueHandlerValidator setValidation(UniqueHandlerValidation validation) {
        // Each thread sees only the entity it set itself.
        this.validation.set(validation);
        return this;
    }

    @Override
    public Map<String, Long> getUniqueValueMap(){
        // Throws IllegalArgumentException naming the unique name when this thread has not run
        // createUniqueValueMap.
        if(Objects.isNull(uniqueValueMap.get())) {
            throw new IllegalArgumentException(String.format("UniqueName '%s' uniqueValueMap is null!", getUniqueName()));
        }
        return uniqueValueMap.get();
    }

    @Override
    public void createUniqueValueMap() {
        // The key is read from this thread's unique name, so that name must already be set.
        String name = genValueMapKey();
        Map<String, Long> map = collectionManager.getMap(name);
        uniqueValueMap.set(map);
    }

    @Override
    public Set<String> getContextUniqueValueSet() {
        return this.contextUniqueValueSet.get();
    }

    @Override
    public void setContextUniqueValueSet(Set<String> set) {
        this.contextUniqueValueSet.set(set);
    }

    @Override
    public void setUniqueName(String uniqueName){
        this.uniqueName.set(uniqueName);
    }

    /**
     * <b>方法描述：</b>clearContext
     * <p>说明：清理当前线程的验证上下文</p>
     */
    @Override
    protected void clearContext() {
        synchronized (lock) {
            Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();
            // With nothing claimed by this thread, the method returns early, so the entity, name
            // and map slots stay set for this thread.
            if(Objects.isNull(contextUniqueValueSetValue)||contextUniqueValueSetValue.isEmpty()) {
                return;
            }
            // The map name is dropped from the manager first; this thread's map reference is still
            // used to remove each claimed value.
            super.clearContext();
            if (!contextUniqueValueSetValue.isEmpty()) {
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
            // Removing rather than setting null frees the thread's slots; the skip marker and
            // message function are not removed here.
            this.uniqueValueMap.remove();
            this.contextUniqueValueSet.remove();
            this.validation.remove();
            this.uniqueName.remove();
        }
    }

    @Override
    public String getUniqueValueMapKey() {
        return UNIQUE_VALUE_MAP_KEY;
    }

}
