/*
 * Maintains collaborator data on the review groups of activities: copying each collaborator's name
 * into its row, and counting per collaborator the review objects of the groups they actively
 * serve. Both methods load groups with their entryentity rows, change the rows in memory and save
 * all groups in one call at the end. Active collaborators are decided by
 * ReviewGroupService.activeCollaborators, so both classes share that rule.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;

/**
 * The collaborators of the review groups.
 */
public class ReviewCollaboratorService {

    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Keeps the collaborators' names on the groups of the activities: each row's colname is its
     * user's name.
     */
    public void personInfoSnapshot(DynamicObject[] activities) {
        List<Long> activityIds = Arrays.stream(activities).map(a -> a.getLong("id")).collect(Collectors.toList());
        DynamicObject[] groups = GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("reviewactivity", "in", activityIds)});
        for (DynamicObject group : groups) {
            for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
                // The name is read through the collaborator reference when this runs, so colname
                // keeps that value until the snapshot is taken again.
                row.set("colname", row.getString("collaborator.name"));
            }
        }
        GROUP_HELPER.save(groups);
    }

    /**
     * Each collaborator row's reviewobjnum: the objects in the activity's groups where that user
     * is an active collaborator.
     */
    public void updateActivityCollaboratorNum(long activityId) {
        DynamicObject[] groups = GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
        Map<Long, Integer> objectsByUser = new HashMap<>();
        for (DynamicObject group : groups) {
            // One query per group counts the objects whose reviewgroup is this group; only ids are
            // fetched since just the length is used.
            int objectNum = REVIEW_OBJECT_HELPER.query("id",
                    new QFilter[]{new QFilter("reviewgroup", "=", group.getLong("id"))}).length;
            for (Long userId : ReviewGroupService.activeCollaborators(group)) {
                // A user active in several groups gets the sum; e.g. active in groups of 3 and 5
                // objects gives 8.
                objectsByUser.merge(userId, objectNum, Integer::sum);
            }
        }
        for (DynamicObject group : groups) {
            for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
                // Every row of a user, active or not, gets that user's total; a user active in no
                // group gets 0.
                row.set("reviewobjnum", objectsByUser.getOrDefault(row.getLong("collaborator.id"), 0));
            }
        }
        GROUP_HELPER.save(groups);
    }
}
