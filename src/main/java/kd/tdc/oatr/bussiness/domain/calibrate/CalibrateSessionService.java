/*
 * Loads one calibration session by its id through a single helper bound to the
 * oatr_calibratesession entity, returning the helper's result unchanged.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Calibration sessions.
 */
public class CalibrateSessionService {

    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    public DynamicObject getCalibrateSession(long sessionId) {
        return SESSION_HELPER.queryOne(sessionId);
    }
}
