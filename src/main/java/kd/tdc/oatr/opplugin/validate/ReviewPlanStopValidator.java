/*
 * Allows stopping a review plan only when it is in progress or waiting to start, and every
 * activity under it is waiting to start or already stopped. Each row gets the plan status check
 * and then an activity query. The two failures are reported separately, so one row can collect
 * both messages.
 */
package kd.tdc.oatr.opplugin.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划是否可以终止校验
 */
public class ReviewPlanStopValidator extends HRDataBaseValidator {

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

            // The allowed set is rebuilt for each row. It holds exactly the GOING and WAIT_START
            // codes.
            Set<String> status = Sets.newHashSet(PlanStatusEnum.GOING.getCode(),
                    PlanStatusEnum.WAIT_START.getCode());

            // A status not in the set, such as an ended plan or a null value, adds a fatal error.
            // The activity check still runs afterwards.
            if (!status.contains(planStatus)){
                String errorMsg = ResManager.loadKDString("仅可终止状态为“进行中”、“待启动”的盘点计划。",
                        "ReviewPlanStopValidator_0", "tdc-oatr-opplugin",
                        new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }


            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));

            // Only activitystatus is loaded. A plan with no activities passes this part.
            DynamicObject[] activitys = REVIEWACTIVITY_REPOSITORY.query("activitystatus", new QFilter[] { reviewPlanQFilter });

            for (DynamicObject activity : activitys) {
                // Here an activity passes only when it is WAIT_START or STOP. An activity in
                // progress or ended blocks the stop.
                if (!HRStringUtils.equals(activity.getString("activitystatus"),ActivityStatusEnum.WAIT_START.getCode())
                && !HRStringUtils.equals(activity.getString("activitystatus"),ActivityStatusEnum.STOP.getCode())){
                    String errorMsg = ResManager.loadKDString("盘点计划下所有活动状态均为“待启动”、“已终止”才能终止。",
                            "ReviewPlanStopValidator_1", "tdc-oatr-opplugin",
                            new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    // The loop ends at the first blocking activity, so each plan gets at most one
                    // activity message.
                    break;
                }
            }
        });
    }
}
