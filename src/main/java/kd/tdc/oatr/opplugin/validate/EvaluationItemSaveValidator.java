/*
 * Blocks saving evaluation items whose referenced capacity item has been deleted or is not
 * enabled. It gathers the referenced ids from all rows, loads the matching capacity items in one
 * query, and then matches each row to its record in memory. A row with no reference passes. A
 * missing record and a disabled record each add a fatal error to that row.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 能力评估指标保存校验
 *
 * 1、引用的能力素质项必须仍然存在；
 * 2、仅可引用状态为"可用"的能力素质项。
 */
public class EvaluationItemSaveValidator extends HRDataBaseValidator {
    /**
     * Entity name used to query capacity item records.
     */
    private static final String PAGE_CAPACITY_ITEM = "hbss_capacityitem";
    /**
     * Row field that holds the reference, either as a loaded object or as a raw id value.
     */
    private static final String KEY_CAPACITY_ITEM = "capacityitem";

    @Override
    public void validate() {
        super.validate();

        List<Object> itemIdList = this.getCapacityItemIdList();
        // With no references there is nothing to check, so the query is skipped.
        if (CollectionUtils.isEmpty(itemIdList)) {
            return;
        }

        // 防止数据在过程中被其他人员删除了
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_CAPACITY_ITEM);
        // The same id can appear several times when rows share an item; these repeats still match
        // the same single record.
        QFilter qFilter = new QFilter("id", "in", itemIdList);
        // Only the enable field is requested. This array is loaded once and then searched for
        // every row below.
        DynamicObject[] capacityItemDOArr = serviceHelper.query("enable", qFilter.toArray());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
        	DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object capacityItemObj = dynamicObject.get(KEY_CAPACITY_ITEM);
            if (Objects.isNull(capacityItemObj)) {
                continue;
            }

            long itemId;
            // This conversion matches the one in getCapacityItemIdList, so the ids compare equal
            // to the queried ones. For example, a raw "1024" becomes 1024L, while a non-numeric
            // string throws NumberFormatException.
            if (capacityItemObj instanceof DynamicObject) {
                itemId = ((DynamicObject) capacityItemObj).getLong("id");
            } else {
                itemId = Long.parseLong(capacityItemObj.toString());
            }

            // This is a linear scan per row, so the cost grows with the number of rows times the
            // number of records found.
            Optional<DynamicObject> optional = Arrays.stream(capacityItemDOArr).filter(dy -> itemId == dy.getLong("id")).findFirst();
            if (!optional.isPresent()) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("能力素质项已不存在，可能被其他人删除了。", "EvaluationItemSaveValidator_0", "tdc-oatr-opplugin", new Object[0]));
                // With no record there is no enable value to read, so the status check is skipped
                // for this row.
                continue;
            }

            DynamicObject capacityItem = optional.get();
            // Only the value "1" counts as enabled. Any other value, such as "0", rejects the row.
            if (!HRStringUtils.equals("1", capacityItem.getString("enable"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅可引用使用状态为“可用”的能力素质项。", "EvaluationItemSaveValidator_1", "tdc-oatr-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Collects referenced ids in row order. An object gives its id and a raw id is read as a number,
     * as in validate. Null is dropped, and duplicates remain.
     */
    private List<Object> getCapacityItemIdList() {
        return Arrays.stream(this.getDataEntities()).map(extendedDataEntity -> {        	
        	DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            Object capacityItemObj = dynamicObject.get(KEY_CAPACITY_ITEM);
            if (Objects.nonNull(capacityItemObj)) {
                if (capacityItemObj instanceof DynamicObject) {
                    return ((DynamicObject) capacityItemObj).getLong("id");
                } else {
                    return Long.parseLong(capacityItemObj.toString());
                }
            }

            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
