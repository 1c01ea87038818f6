package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The review tools of activities.
 */
public class ReviewToolService {

    /**
     * Keeps the evaluation items' names on the activities: each dimension row's evalitemnames is
     * its items' names joined by "、".
     */
    public void evaluationItemSnapshot(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            for (DynamicObject dimension : activity.getDynamicObjectCollection("dimesionentry")) {
                dimension.set("evalitemnames", dimension.getDynamicObjectCollection("dimevaluation").stream()
                        .map(item -> item.getString("fbasedataid.name")).collect(Collectors.joining("、")));
            }
        }
        SaveServiceHelper.save(activities);
    }
}
