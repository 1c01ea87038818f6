/*
 * Saving review activities leaves persistence to the application service.
 * beginOperationTransaction passes each entity and the operation option to saveReviewActivity, and
 * endOperationTransaction then updates each entity's review object mapping. If the operation rolls
 * back, rollbackOperation reads template and plan count maps from the option, where they are kept
 * as Base64-serialized variables. It negates every count and passes the result to the template and
 * plan services. The operation option is the state shared between the save step and the rollback
 * step.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityCreateOrgValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * @Description 复核活动保存操作插件
 */
public class ReviewActivitySaveOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ReviewActivitySaveOp.class);

    /**
     * Static, so every instance of this plugin shares one service, unlike the per-instance service
     * fields of the other activity ops.
     */
    private static final ReviewActivityApplicationService service = ServiceFactory
            .getService(ReviewActivityApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads createorg so it is present on the entities passed to saveReviewActivity.
        fieldKeys.addAll(Lists.newArrayList("createorg"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 盘点活动人才地图校验
        e.addValidator(new ReviewActivityTplTalMapValidator());
        // Added after the base validators and the talent map validator.
        e.addValidator(new ReviewActivityCreateOrgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Each entity is saved on its own call, all with the same option object that
            // rollbackOperation later reads variables from.
            service.saveReviewActivity(dataEntity, getOption());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 更新复核对象映射信息
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Runs for each entity only after all of them have gone through saveReviewActivity in
            // beginOperationTransaction.
            service.updateReviewObjMapBeforePos(dataEntity);
        }
    }

    /**
     * 回滚操作
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        OperateOption option = getOption();
        // 回滚活动模版关联的数量递增数据
        if (option.containsVariable("update_num_flagactivitytemplate")) {
            String variableValue = option.getVariableValue("update_num_flagactivitytemplate");
            // The variable holds a Base64 string that is deserialized and cast to a map from
            // DynamicObject to Integer.
            Map<DynamicObject, Integer> activityTplNumOfRef = (Map<DynamicObject, Integer>) SerializationUtils
                    .deSerializeFromBase64(variableValue);
            Map<DynamicObject, Integer> activityTplNumOfRefRollBack = Maps
                    .newHashMapWithExpectedSize(activityTplNumOfRef.size());
            // Negates each count, so {tplA: 2, tplB: 1} becomes {tplA: -2, tplB: -1} before it is
            // passed to the template service.
            activityTplNumOfRef.forEach((key, val) -> {
                activityTplNumOfRefRollBack.put(key, -val.intValue());
            });

            ReviewActivityTemplateService reviewActivityTplService = ServiceFactory
                    .getService(ReviewActivityTemplateService.class);
            reviewActivityTplService.updateTemplateActivityNumOfRef(activityTplNumOfRefRollBack);
        }

        // 回滚活动方案关联的数量递增数据
        if (option.containsVariable("update_num_flagreviewplan")) {
            String variableValue = option.getVariableValue("update_num_flagreviewplan");
            Map<DynamicObject, Integer> activityTplNumOfRef = (Map<DynamicObject, Integer>) SerializationUtils
                    .deSerializeFromBase64(variableValue);
            Map<DynamicObject, Integer> activityTplNumOfRefRollBack = Maps
                    .newHashMapWithExpectedSize(activityTplNumOfRef.size());
            activityTplNumOfRef.forEach((key, val) -> {
                activityTplNumOfRefRollBack.put(key, -val.intValue());
            });

            ReviewPlanService reviewPlanService = ServiceFactory
                    .getService(ReviewPlanService.class);
            reviewPlanService.updatePlanActivityNumOfRef(activityTplNumOfRefRollBack);
        }
    }
}
