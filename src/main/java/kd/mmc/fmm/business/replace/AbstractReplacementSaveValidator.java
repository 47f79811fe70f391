/*
 * Base of the replacement save validators. For each bill being saved it resets the per-bill state
 * through initVariable, then hands each row of the entry named by getEntryKey that passes test to
 * onValidate, whose messages are reported against that bill.
 */
package kd.mmc.fmm.business.replace;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractReplacementSaveValidator extends AbstractValidator {

    /** Key of the entry whose rows are checked. */
    protected String entryKey;
    /** Entity type of the bill being checked, for the captions in the messages. */
    protected DynamicObjectType billEntityType;
    /**
     * key: 替代组号
     * value: 已校验的分录行
     */
    protected Map<String, List<UniqueInfo>> uniqueInfoMap;

    private DynamicObject currentBill;

    /** Runs once for each bill, before its rows, so that no state is carried from one bill to the next. */
    public void initVariable() {
        entryKey = getEntryKey();
        billEntityType = currentBill.getDynamicObjectType();
        uniqueInfoMap = new HashMap<>(16);
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.addAll(Arrays.asList("entryreplacegroup", "reppriority", "entryvaliddate", "entryinvaliddate"));
        return fieldKeys;
    }

    protected abstract String getEntryKey();

    /** Whether the row is checked at all. */
    protected abstract boolean test(DynamicObject entryEntity);

    /** Checks one row at its 0-based index in the entry, handing each message to the consumer. */
    protected abstract void onValidate(DynamicObject entryEntity, int index, Consumer<String> consumer);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            currentBill = dataEntity.getDataEntity();
            initVariable();
            DynamicObjectCollection entryEntities = currentBill.getDynamicObjectCollection(entryKey);
            for (int index = 0; index < entryEntities.size(); index++) {
                DynamicObject entryEntity = entryEntities.get(index);
                if (test(entryEntity)) {
                    onValidate(entryEntity, index, message -> addErrorMessage(dataEntity, message));
                }
            }
        }
    }

    /**
     * 分录行的唯一性信息：物料、辅助属性、版本和优先级相同即视为相同，与生效区间无关
     */
    public static class UniqueInfo {
        private final long materialId;
        private final long auxPropertyId;
        private final long versionId;
        private final int priority;
        private Date validDate;
        private Date invalidDate;

        public UniqueInfo(long materialId, long auxPropertyId, long versionId, int priority) {
            this.materialId = materialId;
            this.auxPropertyId = auxPropertyId;
            this.versionId = versionId;
            this.priority = priority;
        }

        public void setValidDate(Date validDate) {
            this.validDate = validDate;
        }

        public void setInvalidDate(Date invalidDate) {
            this.invalidDate = invalidDate;
        }

        public Date getValidDate() {
            return validDate;
        }

        public Date getInvalidDate() {
            return invalidDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof UniqueInfo)) {
                return false;
            }
            UniqueInfo other = (UniqueInfo) o;
            return materialId == other.materialId && auxPropertyId == other.auxPropertyId
                && versionId == other.versionId && priority == other.priority;
        }

        @Override
        public int hashCode() {
            return Objects.hash(materialId, auxPropertyId, versionId, priority);
        }
    }
}
