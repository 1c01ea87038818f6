/*
 * Prevents deleting a review plan that any review activity still references, or whose status is
 * not waiting to start. Each row gets both checks on its own, so a row can collect two messages.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划删除校验
 */
public class ReviewPlanDeleteValidator extends HRDataBaseValidator{

    /**
     * A single helper for the review activity entity, shared by all validations of this class.
     */
    private static final HRBaseServiceHelper REVIEWACTIVITY_REPOSITORY = new HRBaseServiceHelper(
            "oatr_reviewactivity");

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // Matches activities whose reviewplan reference equals this plan's id.
            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));
            if (REVIEWACTIVITY_REPOSITORY.isExists(new QFilter[] { reviewPlanQFilter })) {
                // This is added at ErrorLevel.Error rather than as a fatal message. Processing
                // then falls through to the status check.
                this.addMessage(extendedDataEntity,
                        ResManager.loadKDString("盘点计划已被盘点活动引用，无法删除。", "ReviewPlanDeleteValidator_1", "tdc-oatr-opplugin", new Object[0]),
                        ErrorLevel.Error);
            }

            String errorMsg = ResManager.loadKDString("仅可删除状态为“待启动”的盘点计划。",
                    "ReviewPlanDeleteValidator_0", "tdc-oatr-opplugin",
                    new Object[0]);
            String planStatus = dataEntity.getString("planstatus");
            //盘点计划状态不为“待启动”，校验失败
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.WAIT_START.getCode())){
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
