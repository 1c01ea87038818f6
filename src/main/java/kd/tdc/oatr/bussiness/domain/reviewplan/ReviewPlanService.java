package kd.tdc.oatr.bussiness.domain.reviewplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
     * Adds each delta to the activitynum of its stored entity, never below 0. The writes are made
     * in a transaction of their own, so a failed operation keeps them and undoes them in its
     * rollbackOperation.
     */
    public static void updateActivityNumOfRef(HRBaseServiceHelper helper, Map<DynamicObject, Integer> activityNumOfRef) {
        try (TXHandle ignored = TX.requiresNew()) {
            activityNumOfRef.forEach((reference, delta) -> {
                DynamicObject stored = helper.queryOne(reference.getLong("id"));
                if (stored != null) {
                    stored.set("activitynum", Math.max(0, stored.getInt("activitynum") + delta));
                    helper.save(stored);
                }
            });
        }
    }
}
