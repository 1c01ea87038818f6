/*
 * Saves review objects whose dimension results come from an import. Before the transaction it
 * parses the raw rows from the billData option and loads the review activity with its dimensions.
 * It then queries the stored review objects that match the imported numbers. For each valid import
 * entity, it copies the imported values into the stored object's dimension entries, adding rows,
 * updating rows or both according to importtype, and puts the stored object in place as the entity
 * to save. Those entities then have their map-before data reset, and inside the transaction they
 * are saved and collaboration data is recorded for the activity.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.impt.common.dto.ImportBillData;
import kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.common.utils.PropUtils;

/**
 * 考核对象引入维度结果的保存操作插件
 */
public class ReviewObjImportDimResultSaveOp extends HRDataBaseOp {
    /**
     * The review object repository; its entity name also keys the review object fields inside each
     * imported row's data JSON.
     */
    private final static HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper ACTIVITY_REPOSITORY = new HRBaseServiceHelper(
            "oatr_reviewactivity");

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeOperationArgs) {
        super.beforeExecuteOperationTransaction(beforeOperationArgs);
        OperateOption option = getOption();
        String billDataStr = option.getVariableValue("billData");
        // Without billData nothing is merged and the map-before reset is skipped; the imported
        // entities go to the save as they came.
        if (HRStringUtils.isEmpty(billDataStr)) {
            return;
        }
        String importType = option.getVariableValue("importtype");
        String activityId = option.getVariableValue("activityId");
        // The activity's dimesionentry rows supply the dimensions from which new entry rows can be
        // created.
        DynamicObject reviewActivityDO = ACTIVITY_REPOSITORY.queryOne(activityId);
        List<DynamicObject> dimensionDOList = reviewActivityDO.getDynamicObjectCollection("dimesionentry").stream().map(
                dimDy -> dimDy.getDynamicObject("reviewdimension")).collect(Collectors.toList());

        // Stored review objects are fetched by the numbers of all imported entities and further
        // limited by activity, group and status.
        DynamicObject[] reviewObjectDO = getReviewObjectDO(option,
                Arrays.stream(beforeOperationArgs.getDataEntities()).map(dy -> dy.getString("number")).collect(Collectors.toList()));
        List<ImportBillData> importBillDataList = JSONObject.parseArray(billDataStr, ImportBillData.class);
        // Only valid entities are merged. An entity whose number matches no stored object, or no
        // parsed bill row, is left as imported; when numbers repeat, the first match wins.
        beforeOperationArgs.getValidExtDataEntities().forEach(importExtDy -> {
            DynamicObject importDy = importExtDy.getDataEntity();
            Arrays.stream(reviewObjectDO).filter(dy -> HRStringUtils.equals(dy.getString("number"), importDy.getString("number"))).findFirst().ifPresent(reviewObjDO -> importBillDataList.stream().filter(
                            billData -> HRStringUtils.equals(reviewObjDO.getString("number"), billData.getData().getJSONObject(REPOSITORY.getEntityName()).getString("number"))).findFirst()
                    .ifPresent(importBillData -> {
                        JSONObject fieldJson = importBillData.getData().getJSONObject(REPOSITORY.getEntityName());
                        DynamicObjectCollection dimensionEntry = reviewObjDO.getDynamicObjectCollection("entryentity_dimension");
                        // Collected once before the keys are walked, so rows added during the walk
                        // are not counted; JSON keys are unique, so each dimension key is handled
                        // once.
                        List<String> existsDims = dimensionEntry.stream().map(dim -> dim.getString(PropUtils.getNumberDot("dimension"))).collect(Collectors.toList());
                        // Each field key is tried as a dimension number, and keys that match no
                        // dimension, such as number, change nothing. Example: with updateandnew
                        // and fields {"D1":"80","D2":"A"} on an object that already has a D1 row,
                        // D1 is updated and a D2 row is added if D2 is one of the activity's
                        // dimensions.
                        fieldJson.forEach((key, value) -> {
                            // An importtype other than new, update or updateandnew changes no
                            // dimension rows, but the stored object still replaces the import
                            // entity.
                            if (HRStringUtils.equals(importType, "new")) {
                                addNewDimension(dimensionDOList, dimensionEntry, key, value);

                            }
                            if (HRStringUtils.equals(importType, "update")) {
                                updateDimension(dimensionEntry, key, value);

                            }
                            if (HRStringUtils.equals(importType, "updateandnew")) {
                                if (existsDims.contains(key)) {
                                    updateDimension(dimensionEntry, key, value);
                                } else {
                                    addNewDimension(dimensionDOList, dimensionEntry, key, value);
                                }
                            }

                            // Repeated for every field key with the same object; it makes the save
                            // write the merged stored record instead of the import entity.
                            importExtDy.setDataEntity(reviewObjDO);
                        });
                    }));
        });
        // Read after the swap, so the list holds stored objects where a match was found and import
        // entities elsewhere.
        List<DynamicObject> reviewObjectDOList = beforeOperationArgs.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        ServiceFactory.getService(ReviewObjectService.class).resetReviewObjMapBeforePos(reviewObjectDOList,reviewActivityDO);
    }

    /**
     * Changes only the first entry row whose dimension number equals the key, and a key with no
     * row is ignored; the converted value goes to dimensionvalue and the raw value to
     * dimorigvalue.
     */
    private void updateDimension(DynamicObjectCollection dimensionEntry, String key, Object value) {
        dimensionEntry.stream().filter(dim -> HRStringUtils.equals(key, dim.getString(PropUtils.getNumberDot("dimension")))).findFirst().ifPresent(dim -> {
            DynamicObject dimension = dim.getDynamicObject("dimension");
            dim.set("dimensionvalue", getTransformDimValue(dimension, value));
            dim.set("dimorigvalue", value);
        });
    }

    /**
     * Adds a row only when the key is the number of one of the activity's dimensions; this method
     * does not look for an existing row, and updateandnew makes that choice before calling it.
     */
    private void addNewDimension(List<DynamicObject> dimensionDOList, DynamicObjectCollection dimensionEntry,
                                 String key, Object value) {
        dimensionDOList.stream().filter(dim -> HRStringUtils.equals(key, dim.getString("number"))).findFirst().ifPresent(dim -> {
            DynamicObject newDimensionRow = dimensionEntry.addNew();
            newDimensionRow.set("dimension", dim);
            newDimensionRow.set("dimensionvalue", getTransformDimValue(dim, value));
            newDimensionRow.set("dimorigvalue", value);
        });
    }

    /**
     * Converts a raw imported value through an IDimensionOriginalValueExtendService plugin when
     * one is present. If none runs or the plugin returns null, String.valueOf of the raw value is
     * kept; for example, raw 85 with no plugin gives "85".
     */
    private String getTransformDimValue(DynamicObject dimension, Object value) {
        // Holds the plugin's result, because the lambda cannot assign a local variable.
        Map<String, String> resultMap = new HashMap<>(1);
        HRPluginProxy<IDimensionOriginalValueExtendService> pluginProxy = HRPlugInProxyFactory.create(null,
                IDimensionOriginalValueExtendService.class,
                IDimensionOriginalValueExtendService.class.getName(), null);
        pluginProxy.callReplaceIfPresent(plugin -> {
            if(plugin != null) {
                String dimValue = plugin.dimValueConvertor(dimension, String.valueOf(value));
                if(dimValue != null) {
                    resultMap.put("dimValue", dimValue);
                }
            }
            return null;
        });
        return resultMap.get("dimValue") == null ? String.valueOf(value) : resultMap.get("dimValue");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // Saves the entities that reached the transaction, which after the merge are the stored
        // review objects with their updated dimension rows.
        REPOSITORY.save(beginOperationTransactionArgs.getDataEntities());

        ReviewActivityApplicationService service = ServiceFactory.getService(ReviewActivityApplicationService.class);
        // activityId must be numeric here as well, or parsing throws and the operation does not
        // complete.
        service.recordCollaborationBusinessData(Long.parseLong(getOption().getVariableValue("activityId")));
    }

    /**
     * Queries review objects with their dimension entry and map-before fields. The filters keep
     * the activity in activityId, the groups in the JSON array groupId (for example "[11,12]"),
     * the given numbers, and a reviewstatus other than E.
     */
    private static DynamicObject[] getReviewObjectDO(OperateOption option, List<String> numberList) {
        // String.join with commas builds a single select list; its first element already names two
        // fields.
        String SELECT_PROP = String.join(",",
                "number,entryentity_dimension",
                "dimension",
                "dimensionvalue",
                "dimorigvalue",
                "mapbeforekey",
                "mapbeforename",
                "mapbeforevalue");
        QFilter activityQF = new QFilter("reviewactivity", "=", Long.parseLong(option.getVariableValue("activityId")));
        QFilter groupQF = new QFilter("reviewgroup", "in",
                JSONObject.parseArray(option.getVariableValue("groupId")).toJavaList(Long.class));
        QFilter numberQF = new QFilter("number", "in", numberList);
        QFilter statusQF = new QFilter("reviewstatus", "!=", "E");
        return REPOSITORY.query(SELECT_PROP, new QFilter[]{activityQF, groupQF, numberQF, statusQF});
    }
}
