/*
 * Applies an imported evaluation sheet to review objects that already exist in one review
 * activity. Before the transaction, each imported entity is replaced by its stored review object,
 * found by number within the activity and the groups passed in the operation options. The stored
 * object's dimension-evaluation rows are then updated, appended to, or both, according to the
 * import type. Bill data JSON is read as entity name, then dimension id, then evaluation item
 * number, which maps to the value. The transaction step saves the replaced objects and then
 * records the activity's collaboration data.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.impt.common.dto.ImportBillData;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.utils.PropUtils;

public class ReviewObjImportEvalSaveOp extends HRDataBaseOp {


    /**
     * Shared helper for the review object entity, used both to load the stored objects and to save
     * them, so queried and saved rows belong to the same entity.
     */
    private final static HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeOperationArgs) {
        super.beforeExecuteOperationTransaction(beforeOperationArgs);
        // All inputs come from operation option variables: billData, importtype, fieldInfo,
        // activityId and, in the lookup below, groupId.
        OperateOption option = this.getOption();
        String billDataStr = option.getVariableValue("billData");
        // With no bill data there is nothing to apply, and the entities are saved as passed in.
        if (HRStringUtils.isEmpty(billDataStr)) {
            return;
        }
        String importType = option.getVariableValue("importtype");
        List<ImportBillData> importBillDataList = JSONObject.parseArray(billDataStr, ImportBillData.class);
        // Numbers come from every data entity, including any that later fail validation; only the
        // valid ones are processed below.
        List<String> numberList = Arrays.stream(beforeOperationArgs.getDataEntities()).map(dy -> dy.getString("number")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = getReviewObjectDO(option, numberList);
        String fieldInfoStr = option.getVariableValue("fieldInfo");
        List<ReviewImportFieldInfo> fieldInfoList = JSONObject.parseArray(fieldInfoStr, ReviewImportFieldInfo.class);
        String activityId = option.getVariableValue("activityId");
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(activityId));
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // Loads the activity's dimension entries with their allowed evaluation items;
        // convertDataNew uses them to accept only dimension and item pairs configured on the
        // activity.
        DynamicObject reviewActivity = activityHelper.queryOne("dimesionentry,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,dimesionentry.dimevaluation", qFilter.toArray());
        beforeOperationArgs.getValidExtDataEntities().forEach(importExtDy -> {
            DynamicObject importDy = importExtDy.getDataEntity();
            String number = importDy.getString("number");
            // Pairs each valid imported entity with the stored object and the bill data row that
            // share its number; when either match is missing the entity is left untouched, and
            // among duplicates only the first match is used.
            Arrays.stream(dynamicObjects).filter(dy -> HRStringUtils.equals(number, dy.getString("number"))).findFirst().ifPresent(dynamicObject ->
                    importBillDataList.stream().filter(data ->
                            HRStringUtils.equals(number, data.getData().getJSONObject(dynamicObject.getDataEntityType().getName()).getString("number"))
                    ).findFirst().ifPresent(billData -> {
                        // Keys of the rows the stored object already has, so the updateandnew
                        // branch does not add a second row for the same dimension and item.
                        List<String> hasImportedEvalNumberList = getHasImportedEvalNumberList(dynamicObject);
                        if (HRStringUtils.equals(importType, "new")) {
                            // 新增模式下不跳过已存在的评估项
                            hasImportedEvalNumberList.clear();
                            convertDataNew(dynamicObject, billData, fieldInfoList, reviewActivity, hasImportedEvalNumberList);
                        }
                        if (HRStringUtils.equals(importType, "update")) {
                            convertDataUpdate(dynamicObject, billData);
                        }
                        // The update runs first, so existing rows take the imported values; after
                        // that only pairs not yet present are appended as new rows.
                        if (HRStringUtils.equals(importType, "updateandnew")) {
                            convertDataUpdate(dynamicObject, billData);
                            convertDataNew(dynamicObject, billData, fieldInfoList, reviewActivity, hasImportedEvalNumberList);
                        }
                        // Replaces the imported entity with the loaded object so that the save in
                        // beginOperationTransaction writes the merged evaluation rows.
                        importExtDy.setDataEntity(dynamicObject);
                    })
            );
        });
    }

    /**
     * Builds one key per existing evaluation row by joining the dimension id and the item number
     * with no separator, for example dimension id 1001 and item number E01 give 1001E01, matching
     * the key convertDataNew builds from field info.
     */
    private List<String> getHasImportedEvalNumberList(DynamicObject dynamicObject) {
        DynamicObjectCollection evalEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity_dimeval");
        return evalEntryEntity.stream().map(evalInfo -> {
            String evalDimId = evalInfo.getString(PropUtils.getIdDot("evaldim"));
            String evaluationItem = evalInfo.getString("dimevalitem.number");
            return evalDimId + evaluationItem;
        }).collect(Collectors.toList());
    }

    /**
     * Restricts the lookup to objects of the given activity whose group is in the groupId JSON
     * array and whose number is in the list; only the evaluation entry and its three fields are
     * selected, which is all the conversion methods read.
     */
    private DynamicObject[] getReviewObjectDO(OperateOption option, List<String> numberList) {
        String SELECT_PROP = String.join(",", "entryentity_dimeval", "evaldim", "dimevalitem", "dimevalvalue");
        QFilter activityQF = new QFilter("reviewactivity", "=", Long.valueOf(option.getVariableValue("activityId")));
        QFilter groupQF = new QFilter("reviewgroup", "in", JSONObject.parseArray(option.getVariableValue("groupId")).toJavaList(Long.class));
        QFilter numberQF = new QFilter("number", "in", numberList);
        return REPOSITORY.query(SELECT_PROP, new QFilter[]{activityQF, groupQF, numberQF});
    }

    /**
     * Matches each existing row to the bill data by dimension id and then by the row's item
     * number; a row with no imported block for its dimension or with an empty value keeps its
     * current value, so an import never blanks a value.
     */
    private void convertDataUpdate(DynamicObject dynamicObject, ImportBillData billData) {
        // 用导入的值更新审核对象已有评估项的评估值
        JSONObject jsonObject = billData.getData().getJSONObject(dynamicObject.getDataEntityType().getName());
        DynamicObjectCollection evalEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity_dimeval");
        for (DynamicObject evalInfo : evalEntryEntity) {
            String dimId = evalInfo.getString(PropUtils.getIdDot("evaldim"));
            DynamicObject evaluationItem = evalInfo.getDynamicObject("dimevalitem");
            JSONObject outToolNameJson = jsonObject.getJSONObject(dimId);
            if (CollectionUtils.isEmpty(outToolNameJson)) {
                continue;
            }
            String evalValue = outToolNameJson.getString(evaluationItem.getString("number"));
            if (HRStringUtils.isNotEmpty(evalValue)) {
                evalInfo.set("dimevalvalue", evalValue);
            }
        }
    }

    /**
     * Walks the imported field info rather than the existing rows and appends a row for each
     * dimension and item pair that has a non-empty imported value and is configured on the
     * activity; a pair missing from the activity's dimension entries or their evaluation items is
     * dropped without any message.
     */
    private void convertDataNew(DynamicObject dynamicObject, ImportBillData billData, List<ReviewImportFieldInfo> fieldInfoList,
                                DynamicObject reviewActivity, List<String> hasImportedEvalNumberList) {
        // 将新的评估项填充在审核对象评估维度字段中
        DynamicObjectCollection evalEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity_dimeval");
        for (ReviewImportFieldInfo reviewImportFieldInfo : fieldInfoList) {
            String dimId = (String) reviewImportFieldInfo.getKeyMap().get("dimId");
            String evaluationItemNum = (String) reviewImportFieldInfo.getKeyMap().get("evaluationItemNum");
            // An empty key list, as in new mode, skips nothing, so every pair with a value is
            // appended.
            if (!hasImportedEvalNumberList.isEmpty() && hasImportedEvalNumberList.contains(dimId + evaluationItemNum)) {
                continue;
            }
            JSONObject entityJson = billData.getData().getJSONObject("oatr_reviewobject");
            JSONObject outToolJson = entityJson.getJSONObject(dimId);
            if (CollectionUtils.isEmpty(outToolJson)) {
                continue;
            }
            String value = outToolJson.getString(evaluationItemNum);
            if (HRStringUtils.isNotEmpty(value)) {
                reviewActivity.getDynamicObjectCollection("dimesionentry").stream().filter(entryRow ->
                        HRStringUtils.equals(dimId, entryRow.getString(PropUtils.getIdDot("reviewdimension")))
                ).findFirst().ifPresent(entryRow -> {
                    DynamicObjectCollection evaluationItemColl = entryRow.getDynamicObjectCollection("dimevaluation");
                    evaluationItemColl.stream().filter(item ->
                            HRStringUtils.equals(evaluationItemNum, item.getString(PropUtils.getNumberDot("fbasedataid")))
                    ).findFirst().ifPresent(item -> {
                        // New rows reference the dimension and the item through objects that carry
                        // only an id; the item id comes from the activity's evaluation item row,
                        // not from the imported number.
                        DynamicObject newRow = evalEntryEntity.addNew();
                        newRow.set("evaldim", generateDyObj("oatr_reviewdimension", Long.valueOf(dimId)));
                        newRow.set("dimevalitem", generateDyObj("oatr_evaluationitem", item.getLong("fbasedataid_id")));
                        newRow.set("dimevalvalue", value);
                    });
                });
            }
        }
    }

    /**
     * Builds an empty object of the given entity with only its id set, which is enough for a base
     * data reference field.
     */
    private DynamicObject generateDyObj(String entityNumber, Object pkValue){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("id",pkValue);
        return dynamicObject;
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // Saves the entities that were replaced in beforeExecuteOperationTransaction, then records
        // collaboration data for the activity.
        REPOSITORY.save(beginOperationTransactionArgs.getDataEntities());
        ReviewActivityApplicationService reviewActivityApplicationService =
                ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(getOption().getVariableValue("activityId")));
    }
}
