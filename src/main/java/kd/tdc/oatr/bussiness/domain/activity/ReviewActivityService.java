/*
 * Gives access to review activities: reading one through the query service obtained from
 * ServiceFactory, saving a batch, and rebuilding each activity's org tree entry from the admin
 * orgs of its grouped review objects. The rebuild uses two helpers, one for activities and one for
 * review objects, counts objects per admin org in memory, then replaces the entry rows of each
 * activity.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

/**
 * Review activities.
 */
public class ReviewActivityService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    public DynamicObject getReviewActivity(long activityId) {
        return ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivity(activityId);
    }

    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Rewrites each activity's orgtreeentry: one row per admin org of its objects that are in a
     * review group, with their count.
     */
    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        // Each activity is loaded with only its orgtreeentry and saved within its own loop pass,
        // so saves go one activity at a time rather than as one batch.
        for (DynamicObject activity : ACTIVITY_HELPER.query("orgtreeentry",
                new QFilter[]{new QFilter("id", "in", activityIds)})) {
            DynamicObject[] joined = REVIEW_OBJECT_HELPER.query("adminorg", new QFilter[]{
                    new QFilter("reviewactivity", "=", activity.getLong("id")), new QFilter("reviewgroup", "!=", 0L)});
            // LinkedHashMap keeps orgs in the order their first object was returned, which becomes
            // the row order; e.g. objects with orgs 7, 9, 7 give rows (7, 2) then (9, 1).
            Map<Long, Integer> countByOrg = new LinkedHashMap<>();
            for (DynamicObject reviewObject : joined) {
                long orgId = reviewObject.getLong("adminorg.id");
                // Objects without an admin org read as id 0 and are skipped, so they count toward
                // no row.
                if (orgId != 0) {
                    countByOrg.merge(orgId, 1, Integer::sum);
                }
            }
            DynamicObjectCollection orgTree = activity.getDynamicObjectCollection("orgtreeentry");
            // Clearing first drops rows of orgs that no longer have grouped objects; an activity
            // with none ends with an empty entry.
            orgTree.clear();
            countByOrg.forEach((orgId, count) -> {
                DynamicObject row = orgTree.addNew();
                row.set("adminorg", orgId);
                row.set("objnum", count);
            });
            ACTIVITY_HELPER.save(activity);
        }
    }
}
