/*
 * Copies the names of each activity's evaluation items into a text field of its dimension rows, so
 * the activity keeps them as text. It reloads the activities by id with only dimesionentry,
 * updates the rows in memory and saves all of them in one call.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The review tools of activities.
 */
public class ReviewToolService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * Keeps the evaluation items' names on the activities: each dimension row's evalitemnames is
     * its items' names joined by "、".
     */
    public void evaluationItemSnapshot(DynamicObject[] activities) {
        List<Long> activityIds = Arrays.stream(activities).map(a -> a.getLong("id")).collect(Collectors.toList());
        DynamicObject[] storedActivities = ACTIVITY_HELPER.query("dimesionentry",
                new QFilter[]{new QFilter("id", "in", activityIds)});
        for (DynamicObject activity : storedActivities) {
            for (DynamicObject dimension : activity.getDynamicObjectCollection("dimesionentry")) {
                // A dimension with no items gets an empty string; e.g. items named A and B give
                // "A、B", in the collection's order.
                dimension.set("evalitemnames", dimension.getDynamicObjectCollection("dimevaluation").stream()
                        .map(item -> item.getString("fbasedataid.name")).collect(Collectors.joining("、")));
            }
        }
        ACTIVITY_HELPER.save(storedActivities);
    }
}
