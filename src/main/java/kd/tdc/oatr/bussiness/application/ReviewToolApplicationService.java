package kd.tdc.oatr.bussiness.application;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The application service of the review tools: which groups use each tool.
 */
public class ReviewToolApplicationService {

    private static final HRBaseServiceHelper TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    /**
     * Inner tool row id to (group id to use): adds the group to the row's inner_reviewgroup when
     * it uses the tool, else removes it.
     */
    public void updateReviewInnerTool(Map<Long, Map<Long, Boolean>> groupOfInnerTool) {
        updateReviewTool("entryentity_inner", "inner_reviewgroup", groupOfInnerTool);
    }

    /**
     * Outer tool row id to (group id to use), as for the inner tools, in outer_reviewgroup.
     */
    public void updateReviewOuterTool(Map<Long, Map<Long, Boolean>> groupOfOuterTool) {
        updateReviewTool("entryentity_outer", "outer_reviewgroup", groupOfOuterTool);
    }

    private void updateReviewTool(String entry, String groupField, Map<Long, Map<Long, Boolean>> groupOfTool) {
        DynamicObject[] tools = TOOL_HELPER.query(entry, new QFilter[]{new QFilter(entry + ".id", "in", groupOfTool.keySet())});
        for (DynamicObject tool : tools) {
            for (DynamicObject toolRow : tool.getDynamicObjectCollection(entry)) {
                Map<Long, Boolean> groupUse = groupOfTool.get(toolRow.getLong("id"));
                if (groupUse == null) {
                    continue;
                }
                DynamicObjectCollection groups = toolRow.getDynamicObjectCollection(groupField);
                groupUse.forEach((groupId, use) -> {
                    boolean present = groups.stream().anyMatch(group -> group.getLong("fbasedataid_id") == groupId);
                    if (Boolean.TRUE.equals(use) && !present) {
                        groups.addNew().set("fbasedataid", groupId);
                    } else if (!Boolean.TRUE.equals(use)) {
                        groups.removeIf(group -> group.getLong("fbasedataid_id") == groupId);
                    }
                });
            }
        }
        TOOL_HELPER.save(tools);
    }
}
