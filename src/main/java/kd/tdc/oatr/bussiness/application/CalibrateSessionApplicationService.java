/*
 * Keeps calibration sessions consistent with their online calibration rows by recounting each
 * session's rows and checking a waiting session's rows against its activity's talent maps. Both
 * methods find rows through their calibratesession reference.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * The application service of calibration sessions.
 */
public class CalibrateSessionApplicationService {

    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * Each session's calibratepersonnum: its online calibration rows.
     */
    public void updateCalibrateSessionPersonNum(List<Long> sessionIds) {
        DynamicObject[] sessions = SESSION_HELPER.query("calibratepersonnum", new QFilter[]{new QFilter("id", "in", sessionIds)});
        for (DynamicObject session : sessions) {
            // One count query runs per session, and only the length of the result is used, so a
            // session with three rows gets 3.
            session.set("calibratepersonnum", ONLINE_CALIBRATION_HELPER.query("id",
                    new QFilter[]{new QFilter("calibratesession", "=", session.getLong("id"))}).length);
        }
        // Every changed session is written back in one save after the loop.
        SESSION_HELPER.save(sessions);
    }

    /**
     * False only for a waiting session with a row whose talent map is no longer a talent map of
     * the session's activity.
     */
    public boolean validateWaitStartTalentMap(long sessionId) {
        DynamicObject session = SESSION_HELPER.queryOne(sessionId);
        // A missing session or any status other than waiting passes, so only waiting sessions are
        // checked.
        if (session == null || !CalibrateSessionStatusEnum.WAIT_START.getCode().equals(session.getString("calibratestatus"))) {
            return true;
        }
        DynamicObject activity = session.getDynamicObject("reviewactivity");
        // Entry ids become strings because each row's talentmap is read as a string; with no
        // activity the set is empty and any row fails.
        Set<String> talentMapIds = activity == null ? Collections.<String>emptySet()
                : activity.getDynamicObjectCollection("talentmapentry").stream()
                .map(row -> String.valueOf(row.getLong("id"))).collect(Collectors.toSet());
        // The first row outside the set ends the check, and a session with no rows passes.
        for (DynamicObject row : ONLINE_CALIBRATION_HELPER.query("talentmap",
                new QFilter[]{new QFilter("calibratesession", "=", sessionId)})) {
            if (!talentMapIds.contains(row.getString("talentmap"))) {
                return false;
            }
        }
        return true;
    }
}
