/*
 * Allows completing a review plan only when its status is in progress and every activity under it
 * has ended or been stopped. Each row gets the status check first and is then queried for its
 * activities. Both failures can be reported for the same row.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

public class ReviewPlanEndValidator extends HRDataBaseValidator{

    /**
     * A single activity query helper shared by all validations of this class.
     */
    private static final HRBaseServiceHelper REVIEWACTIVITY_REPOSITORY = new HRBaseServiceHelper(
            "oatr_reviewactivity");


    @Override
    public void validate() {
        super.validate();


        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String planStatus = dataEntity.getString("planstatus");
            // A failure here adds a message but does not skip the activity check below.
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.GOING.getCode())){
                String errorMsg = ResManager.loadKDString("仅可完成状态为“进行中”的盘点计划。",
                        "ReviewPlanEndValidator_0", "tdc-oatr-opplugin",
                        new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));

            // Only activitystatus is loaded. A plan with no activities passes this part.
            DynamicObject[] activitys = REVIEWACTIVITY_REPOSITORY.query("activitystatus", new QFilter[] { reviewPlanQFilter });

            for (DynamicObject activity : activitys) {
                // An activity passes only when it is END or STOP. The first activity in any other
                // state rejects the plan.
                if (!HRStringUtils.equals(activity.getString("activitystatus"),ActivityStatusEnum.END.getCode())
                        && !HRStringUtils.equals(activity.getString("activitystatus"),ActivityStatusEnum.STOP.getCode())){
                    String errorMsg = ResManager.loadKDString("盘点计划下所有活动状态均为“已完成”、“已终止”才能完成。",
                            "ReviewPlanEndValidator_1", "tdc-oatr-opplugin",
                            new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    // Stopping at the first offending activity keeps this to one message per plan.
                    break;
                }
            }
        });
    }
}
