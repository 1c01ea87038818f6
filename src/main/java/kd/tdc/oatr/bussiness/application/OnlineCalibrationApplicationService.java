/*
 * Maintains a session's online calibration rows and moves sessions and review objects through
 * calibration. The sync method builds rows and copies each object's pre-calibration position for
 * the talent map. beginCalibrate moves waiting sessions to in progress and rereads those
 * positions. finishCalibrate writes results into the objects' map entries, using the block name
 * from the activity's talent map config, then stamps the rows and ends their sessions. Both begin
 * and finish read each row's talent map from storage by row id, not from the passed objects.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * The application service of online calibration: the rows of a session (one per review object and
 * talent map), their begin and their finish.
 */
public class OnlineCalibrationApplicationService {

    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Makes the session's rows exactly those of the objects: rows of other objects are removed;
     * a new row takes the object's person, the talent map and the object's position on it.
     */
    public void syncOnlineCalibrationData(long activityId, long sessionId, List<Long> reviewObjIds, String talentMapId) {
        QFilter sessionFilter = new QFilter("calibratesession", "=", sessionId);
        // Deleting first leaves only rows whose object is still listed; an existing row is kept as
        // is, even when talentMapId differs from its own.
        ONLINE_CALIBRATION_HELPER.deleteByFilter(new QFilter[]{sessionFilter, new QFilter("reviewobject", "not in", reviewObjIds)});
        Set<Long> present = Arrays.stream(ONLINE_CALIBRATION_HELPER.query("reviewobject", new QFilter[]{sessionFilter}))
                .map(row -> row.getLong("reviewobject.id")).collect(Collectors.toSet());
        List<DynamicObject> added = new ArrayList<>();
        // Listed ids with no stored object are not returned, so no row is made for them.
        for (DynamicObject reviewObject : REVIEW_OBJECT_HELPER.query("person,entryentity_mapbefore",
                new QFilter[]{new QFilter("id", "in", reviewObjIds)})) {
            if (present.contains(reviewObject.getLong("id"))) {
                continue;
            }
            DynamicObject row = ONLINE_CALIBRATION_HELPER.generateEmptyDynamicObject();
            row.set("reviewactivity", activityId);
            row.set("calibratesession", sessionId);
            row.set("reviewobject", reviewObject);
            row.set("person", reviewObject.getDynamicObject("person"));
            row.set("talentmap", talentMapId);
            // This is null when the object has no map-before entry keyed by this talent map.
            row.set("calibratebefore", positionBefore(reviewObject, talentMapId));
            added.add(row);
        }
        // One batch save of the new rows, which is empty when every object already had a row.
        ONLINE_CALIBRATION_HELPER.save(added.toArray(new DynamicObject[0]));
    }

    private static String positionBefore(DynamicObject reviewObject, String talentMapId) {
        // The first matching entry wins; for example, entries keyed 11 and 12 with talentMapId 12
        // give the second entry's mapbeforevalue.
        return reviewObject.getDynamicObjectCollection("entryentity_mapbefore").stream()
                .filter(row -> HRStringUtils.equals(talentMapId, row.getString("mapbeforekey")))
                .map(row -> row.getString("mapbeforevalue")).findFirst().orElse(null);
    }

    /**
     * The sessions of the rows go from waiting to in progress; each row's position before is read
     * again from its object.
     */
    public void beginCalibrate(List<DynamicObject> calibrations) {
        for (DynamicObject session : sessionsOf(calibrations)) {
            // Sessions already in progress or ended are neither changed nor saved.
            if (CalibrateSessionStatusEnum.WAIT_START.getCode().equals(session.getString("calibratestatus"))) {
                session.set("calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
                SESSION_HELPER.save(session);
            }
        }
        Map<Long, String> talentMaps = talentMapsOf(calibrations);
        for (DynamicObject calibration : calibrations) {
            // The object is read again from storage, so the position follows its current
            // map-before entries; a missing object leaves the row's position untouched.
            DynamicObject reviewObject = REVIEW_OBJECT_HELPER.queryOne(calibration.getLong("reviewobject.id"));
            if (reviewObject != null) {
                calibration.set("calibratebefore", positionBefore(reviewObject, talentMaps.get(calibration.getLong("id"))));
            }
        }
        ONLINE_CALIBRATION_HELPER.save(calibrations.toArray(new DynamicObject[0]));
    }

    /**
     * Each row with a result writes its object's map row for its talent map (the block's number
     * and name), and the object is calibrated; the rows keep who finished them and when, and the
     * sessions end.
     */
    public void finishCalibrate(List<DynamicObject> calibrations) {
        // All rows stamped in this call share one time.
        Date now = new Date();
        Map<Long, String> talentMaps = talentMapsOf(calibrations);
        for (DynamicObject calibration : calibrations) {
            String result = calibration.getString("calibrateresult");
            DynamicObject reviewObject = REVIEW_OBJECT_HELPER.queryOne(calibration.getLong("reviewobject.id"));
            // A row with no result or no stored object changes no object, but it is still stamped
            // and its session still ends.
            if (HRStringUtils.isNotEmpty(result) && reviewObject != null) {
                String talentMapId = talentMaps.get(calibration.getLong("id"));
                // The object's existing entry for this talent map is reused, otherwise one is
                // appended, so finishing again overwrites instead of duplicating.
                DynamicObject mapRow = reviewObject.getDynamicObjectCollection("entryentity_map").stream()
                        .filter(row -> HRStringUtils.equals(talentMapId, row.getString("mapkey"))).findFirst()
                        .orElseGet(() -> reviewObject.getDynamicObjectCollection("entryentity_map").addNew());
                mapRow.set("mapkey", talentMapId);
                mapRow.set("mapvalue", result);
                mapRow.set("mapname", blockName(reviewObject.getDynamicObject("reviewactivity"), talentMapId, result));
                // Each changed object is marked calibrated and saved on its own inside the loop.
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
                REVIEW_OBJECT_HELPER.save(reviewObject);
            }
            calibration.set("modifier", RequestContext.get().getCurrUserId());
            calibration.set("modifytime", now);
        }
        ONLINE_CALIBRATION_HELPER.save(calibrations.toArray(new DynamicObject[0]));
        // Every session of the rows is ended after the rows are saved, whatever its current
        // status.
        for (DynamicObject session : sessionsOf(calibrations)) {
            session.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
            SESSION_HELPER.save(session);
        }
    }

    /**
     * The name of the block with that number on the activity's talent map.
     */
    private static String blockName(DynamicObject activity, String talentMapId, String customNumber) {
        // With no activity, mapname is set to null.
        if (activity == null) {
            return null;
        }
        for (DynamicObject talentMap : activity.getDynamicObjectCollection("talentmapentry")) {
            String configJson = talentMap.getString("talentmapconfig_tag");
            // Only the entry whose id, as a string, equals talentMapId and that has a config is
            // parsed.
            if (!String.valueOf(talentMap.getLong("id")).equals(talentMapId) || HRStringUtils.isEmpty(configJson)) {
                continue;
            }
            TalentMapConfigInfo config = SerializationUtils.fromJsonString(configJson, TalentMapConfigInfo.class);
            for (GridBlockInfo block : config.getGridData().getGridBlocks()) {
                // customNumber is the row's calibration result, matched against each block's
                // custom number; the first named match wins and unnamed blocks are skipped.
                if (customNumber.equals(block.getCustomNumber()) && block.getName() != null) {
                    return block.getName().getText();
                }
            }
        }
        return null;
    }

    /**
     * The talent map of each row by its id, read from the stored rows.
     */
    private static Map<Long, String> talentMapsOf(List<DynamicObject> calibrations) {
        List<Long> ids = calibrations.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // The three-argument collect tolerates a null talent map, which Collectors.toMap would
        // reject; rows not yet stored are absent, so their lookup gives null.
        return Arrays.stream(ONLINE_CALIBRATION_HELPER.query("talentmap", new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(HashMap::new, (map, row) -> map.put(row.getLong("id"), row.getString("talentmap")), HashMap::putAll);
    }

    private static DynamicObject[] sessionsOf(List<DynamicObject> calibrations) {
        // distinct keeps each session once, so each is queried and saved only once.
        List<Long> sessionIds = calibrations.stream().map(row -> row.getLong("calibratesession.id")).distinct()
                .collect(Collectors.toList());
        return SESSION_HELPER.query("calibratestatus", new QFilter[]{new QFilter("id", "in", sessionIds)});
    }

    /**
     * Delegates to the activity service, which stamps the activity's collaboration time and user.
     */
    public void recordCollaborationBusinessData(long activityId) {
        ServiceFactory.getService(ReviewActivityApplicationService.class).recordCollaborationBusinessData(activityId);
    }
}
