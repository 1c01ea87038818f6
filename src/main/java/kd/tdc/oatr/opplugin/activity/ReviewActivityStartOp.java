/*
 * Starting review activities moves them and their waiting review objects into progress.
 * beginOperationTransaction first gathers the evaluation scheme ids used in every activity's
 * dimension entries. It queries those schemes and builds a map from scheme id to evaluation item
 * ids. It then sets each activity to GOING, appends one dimevaluation row per evaluation item to
 * each dimension entry whose scheme has items, and saves the activities. Last, review objects of
 * these activities still in WAIT_START move to GOING_UNCHECK and are saved.
 * beforeExecuteOperationTransaction hands its step to the batch start form service.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.queryservice.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStartValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * @Description 复核活动开始Op
 */
public class ReviewActivityStartOp extends HRDataBaseOp {

    private final ReviewActivityBatchStartFormService startFormService = ServiceFactory
            .getService(ReviewActivityBatchStartFormService.class);

    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private final EvaluationSchemeQueryService evaluationSchemeQueryService = ServiceFactory
            .getService(EvaluationSchemeQueryService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the talent map entry fields and the dimension entry fields evaluationscheme and
        // dimevaluation, which beginOperationTransaction reads and fills.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "talentmapentry", "talentmapentry.referstrategy",
                "talentmapentry.gridtemplate", "talentmapentry.xaxisdim", "talentmapentry.yaxisdim",
                "talentmapentry.talentmapconfig_tag", "dimesionentry", "dimesionentry.evaluationscheme",
                "dimesionentry.dimevaluation"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 启动盘点校验
        e.addValidator(new ReviewActivityStartValidator());
        // 盘点活动人才地图校验
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Delegates the whole step to the batch start form service, passing the event args and
        // this plugin; the base implementation is not called.
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // A set, so a scheme used by several dimension entries or activities is queried only once.
        Set<Long> evalSchemeIds = new HashSet<Long>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection dimEntry = dataEntity.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                evalSchemeIds.add(schemeId);
            }
        }
        List<Long> evalSchemeIdList = new ArrayList<>(evalSchemeIds);
        DynamicObject[] evaluationSchemes = evaluationSchemeQueryService.listEvaluationSchemes(
                evalSchemeIdList);
        // The loop accumulates item ids per scheme id, so result objects that repeat a scheme id
        // are merged into one list.
        Map<Long, List<Long>> evaluationIdMap = new HashMap<>(evaluationSchemes.length);
        for (DynamicObject evaluationScheme : evaluationSchemes) {
            long schemeId = evaluationScheme.getLong("id");
            List<Long> evaluationIds = evaluationIdMap.get(schemeId);
            // A missing or empty list is replaced with a new one. Rows whose item id is 0 add
            // nothing but still leave an entry for the scheme. For example, rows (scheme 5, item
            // 11), (5, 12) and (7, 0) give {5: [11, 12], 7: []}.
            if (HRCollUtil.isEmpty(evaluationIds)) {
                evaluationIds = new ArrayList<>(10);
            }
            long evaluationId = evaluationScheme.getLong("entryentity.evaluationitem.id");
            if (evaluationId != 0) {
                evaluationIds.add(evaluationId);
            }
            evaluationIdMap.put(schemeId, evaluationIds);
        }

        //1 修改状态
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("activitystatus", ActivityStatusEnum.GOING.getCode());
            ids.add(dynamicObject.getLong("id"));
            DynamicObjectCollection dimEntry = dynamicObject.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                List<Long> evaluationIds = evaluationIdMap.get(schemeId);
                // Schemes with an empty or missing list add no rows. With {5: [11, 12]}, each
                // dimension entry using scheme 5 gets two new dimevaluation rows with fbasedataid
                // 11 and 12, appended after its existing rows.
                if (HRCollUtil.isNotEmpty(evaluationIds)) {
                    DynamicObjectCollection dimEvaluation = entry.getDynamicObjectCollection("dimevaluation");
                    for (Long evaluationId : evaluationIds) {
                        dimEvaluation.addNew().set("fbasedataid", evaluationId);
                    }
                }
            }

        });
        // Saved before the review objects are queried; the ids list was filled in the loop above.
        SaveServiceHelper.save(dataEntities);

        //2 更新复核信息状态
        QFilter reviewStatusQF = new QFilter("reviewstatus", "=", ObjectStatusEnum.WAIT_START.getCode());
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER
                .query("reviewstatus", new QFilter[]{reviewStatusQF, activityQF});
        Arrays.stream(reviewObjs).forEach(
                reviewObj -> reviewObj.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode()));
        REVIEWOBJECTHELPER.save(reviewObjs);
    }
}
