/*
 * Reads review groups with their collaborator rows and reduces those rows to the user ids of
 * active collaborators. The static activeCollaborators holds the one rule for what counts as
 * active, used here and by ReviewCollaboratorService, so changing it changes both the group map
 * and the object counts.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Review groups and their collaborators.
 */
public class ReviewGroupService {

    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    public boolean isExists(long groupId) {
        return GROUP_HELPER.isExists(new QFilter[]{new QFilter("id", "=", groupId)});
    }

    /**
     * The review groups of the activity.
     */
    public DynamicObject[] listReviewGroupByCollId(long activityId) {
        // Filters by reviewactivity, loading each group with its entryentity rows.
        return GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * Group id to the user ids of its active collaborators (colstatus "1").
     */
    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> groupIds) {
        // Groups that are not found get no key, so a lookup on them returns null rather than an
        // empty list; a found group with no active collaborator maps to an empty list.
        Map<Long, List<Long>> collaborators = new HashMap<>(groupIds.size());
        for (DynamicObject group : GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("id", "in", groupIds)})) {
            collaborators.put(group.getLong("id"), activeCollaborators(group));
        }
        return collaborators;
    }

    /**
     * The user ids of the group's active collaborators.
     */
    public static List<Long> activeCollaborators(DynamicObject group) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
            // Rows count only with colstatus "1" and a set collaborator; an empty reference reads
            // as 0 and is skipped. Two rows of one user add the id twice.
            if ("1".equals(row.getString("colstatus")) && row.getLong("collaborator.id") != 0) {
                userIds.add(row.getLong("collaborator.id"));
            }
        }
        return userIds;
    }
}
