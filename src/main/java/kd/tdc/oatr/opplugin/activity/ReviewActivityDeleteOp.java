/*
 * Deleting review activities keeps reference counts and child data in step. Inside the
 * transaction, beginOperationTransaction counts how many deleted activities point at each activity
 * template and each review plan. It passes those counts to the template and plan services as
 * negative deltas. endOperationTransaction then deletes the review group, review tool and review
 * object rows whose reviewactivity id belongs to a deleted activity. onPreparePropertys loads the
 * template and plan references, and onAddValidators registers the delete validator after setting
 * an option variable.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityDeleteValidator;

/**
 * @Description 复核活动删除操作插件
 */
public class ReviewActivityDeleteOp extends HRDataBaseOp {

    /**
     * Looked up from ServiceFactory once per plugin instance and used only in
     * beginOperationTransaction to apply the template deltas; the plan service below is used the
     * same way for plans.
     */
    private final ReviewActivityTemplateService reviewActivityTplService = ServiceFactory
            .getService(ReviewActivityTemplateService.class);
    private final ReviewPlanService reviewPlanService = ServiceFactory.getService(ReviewPlanService.class);

    /**
     * These three repositories serve the child entities cleared in endOperationTransaction; being
     * static, all instances of this op share them.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper REVIEWTOOL_REPOSITORY = new HRBaseServiceHelper("oatr_reviewtool");
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads activitytemplate and reviewplan, which beginOperationTransaction reads from each
        // entity, along with activitystatus.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "reviewplan", "activitytemplate"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Set before super.onAddValidators so the variable is already on the operation option when
        // the base validators are registered; three of the four comma-separated entity keys are
        // the child entities deleted in endOperationTransaction.
        getOption().setVariableValue("ignorerefentityids",
                "oatr_colreviewgroup,oatr_reviewgroup,oatr_reviewtool,oatr_reviewobjectf7");
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // 基于活动模版、活动方案，构建被引用数量的数据快照
        Map<DynamicObject, Integer> tplActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        Map<DynamicObject, Integer> planActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);

        // Each entity lowers its template's and its plan's delta by one. For example, deleting
        // three activities where two use template T and one uses T2 ends with {T: -2, T2: -1}.
        // Null references are skipped, so an activity with no plan adds nothing to the plan map.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 作用的活动模版数量 -1
            DynamicObject activityTemplate = dataEntity.getDynamicObject("activitytemplate");

            if (activityTemplate != null) {
                if (!tplActivityNumOfRef.containsKey(activityTemplate)) {
                    tplActivityNumOfRef.put(activityTemplate, -1);
                } else {
                    Integer refNum = tplActivityNumOfRef.get(activityTemplate);
                    tplActivityNumOfRef.put(activityTemplate, refNum - 1);
                }
            }

            // 作用的活动方案数量 -1
            DynamicObject reviewPlan = dataEntity.getDynamicObject("reviewplan");
            if (reviewPlan != null) {
                if (!planActivityNumOfRef.containsKey(reviewPlan)) {
                    planActivityNumOfRef.put(reviewPlan, -1);
                } else {
                    Integer refNum = planActivityNumOfRef.get(reviewPlan);
                    planActivityNumOfRef.put(reviewPlan, refNum - 1);
                }
            }
        });

        // Both maps hold only negative counts and may be empty when no entity has a template or
        // plan; they are applied before endOperationTransaction removes the child rows.
        reviewActivityTplService.updateTemplateActivityNumOfRef(tplActivityNumOfRef);
        reviewPlanService.updatePlanActivityNumOfRef(planActivityNumOfRef);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Collects the id of every activity in this delete; each of the three deletes below
        // removes rows whose reviewactivity.id is in this list.
        List<Long> activityIds = Arrays.stream(e.getDataEntities())
                .map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        REVIEWGROUP_REPOSITORY.deleteByFilter(new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
        REVIEWTOOL_REPOSITORY.deleteByFilter(new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
        REVIEWOBJECTHELPER.deleteByFilter(new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
    }
}
