package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the review tool configuration of activities.
 */
public class ReviewToolQueryService {

    private static final HRBaseServiceHelper TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    /**
     * The activity's review tool, or an empty one when it has none.
     */
    public DynamicObject getReviewToolByActivityId(long activityId) {
        DynamicObject tool = TOOL_HELPER.queryOne("entryentity_inner,entryentity_outer",
                new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
        return tool == null ? TOOL_HELPER.generateEmptyDynamicObject() : tool;
    }
}
