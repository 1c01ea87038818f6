package kd.tdc.oatr.bussiness.domain.calibrate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The online calibration rows of review objects.
 */
public class OnlineCalibrationDomainService {

    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * Flat rows "id", "calibratesession" and "reviewobject" of the objects' rows in the activity.
     */
    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        return ONLINE_CALIBRATION_HELPER.queryOriginalArray("id,calibratesession,reviewobject", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId), new QFilter("reviewobject", "in", reviewObjIds)});
    }
}
