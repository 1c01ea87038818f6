package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * Reads review activities.
 */
public class ReviewActivityQueryService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    public DynamicObject getReviewActivity(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    /**
     * True when the activity waits to start or is in progress.
     */
    public boolean getReviewActivityIng(DynamicObject reviewActivity) {
        if (reviewActivity == null) {
            return false;
        }
        String status = reviewActivity.getString("activitystatus");
        return ActivityStatusEnum.WAIT_START.getCode().equals(status) || ActivityStatusEnum.GOING.getCode().equals(status);
    }

    /**
     * True when the activity is neither waiting to start nor in progress.
     */
    public boolean getReviewActivityEnd(long activityId) {
        return !getReviewActivityIng(getReviewActivity(activityId));
    }
}
