/*
 * Copies the person name and admin org name of every review object of the given activities into
 * the object's own fields, then saves all objects in one call, so each object keeps the names it
 * had at that time.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps the person data of review objects.
 */
public class ReviewObjectSnapshotService {

    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Each object of the activities keeps its person's name and its admin org's name.
     */
    public void personInfoSnapshot(DynamicObject[] activities) {
        List<Long> activityIds = Arrays.stream(activities).map(a -> a.getLong("id")).collect(Collectors.toList());
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query("person,adminorg",
                new QFilter[]{new QFilter("reviewactivity", "in", activityIds)});
        // Only person and adminorg are loaded; the names are read through those references.
        for (DynamicObject reviewObject : reviewObjects) {
            reviewObject.set("personname", reviewObject.getString("person.name"));
            reviewObject.set("adminorgname", reviewObject.getString("adminorg.name"));
        }
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }
}
