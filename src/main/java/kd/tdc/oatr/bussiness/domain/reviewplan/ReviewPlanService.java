package kd.tdc.oatr.bussiness.domain.reviewplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Review plans.
 */
public class ReviewPlanService {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplan");

    /**
     * Adds each delta to the activitynum of its plan, never below 0.
     */
    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> planActivityNumOfRef) {
        updateActivityNumOfRef(PLAN_HELPER, planActivityNumOfRef);
    }

    /**
     * Adds each delta to the activitynum of its stored entity, never below 0, in the caller's
     * transaction.
     */
    public static void updateActivityNumOfRef(HRBaseServiceHelper helper, Map<DynamicObject, Integer> activityNumOfRef) {
        activityNumOfRef.forEach((reference, delta) -> {
            DynamicObject stored = helper.queryOne(reference.getLong("id"));
            if (stored != null) {
                stored.set("activitynum", Math.max(0, stored.getInt("activitynum") + delta));
                helper.save(stored);
            }
        });
    }
}
