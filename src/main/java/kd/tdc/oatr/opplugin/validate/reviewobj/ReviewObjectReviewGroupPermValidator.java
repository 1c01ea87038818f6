/*
 * In collaboration mode, where the "collaboration_flag" variable is "1", rejects rows whose review
 * group no longer lists the current user as a collaborator. Collaborator lists are loaded once,
 * for the groups of the activity in "reviewactivity". For the join operation they are loaded for
 * the single target group in "reviewgroup" instead, and each row is checked against that group.
 * The change-group operation also requires the user to be a collaborator of the
 * "after_reviewgroup" group. Outside collaboration mode no check is made.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

/**
 * @desc 盘点对象所在盘点组权限校验（权限发生变更）
 */
public class ReviewObjectReviewGroupPermValidator extends HRDataBaseValidator implements ReviewObjectOperate {
    /**
     * Fetched per instance from the service factory.
     */
    private final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);

    @Override
    public void validate() {
        super.validate();
        // 是否为多协作人模式
        String collaborationFlag = this.getOption().getVariableValue("collaboration_flag");
        // 此校验器是基于权限发生变更的情况下进行的合法性校验
        if ("1".equals(collaborationFlag)) {
            String activityIdStr = this.getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);
            // The ids of the groups returned for the activity id decide whose collaborator lists
            // are loaded.
            DynamicObject[] reviewGroupObjs = this.reviewGroupService.listReviewGroupByCollId(activityId);
            List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            // For a join, the list is replaced by the one target group, so only its collaborators
            // are loaded.
            if ("donothing_joinreviewobj".equals(this.getOperateKey())) {
                String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                reviewGroupIds = Lists.newArrayList(Long.parseLong(joinReviewGroupIdStr));
            }

            // Maps each group id to its collaborator user ids. This is the only collaborator data
            // the row loop reads.
            Map<Long, List<Long>> reviewGroupCollaborationIdMap = this.reviewGroupService.listReviewGroupCollaboratorMap(reviewGroupIds);

            for(ExtendedDataEntity extendedData : this.getDataEntities()) {
                DynamicObject dataEntity = extendedData.getDataEntity();
                // By default a row is checked against the group it already belongs to.
                long reviewGroupId = dataEntity.getLong("reviewgroup.id");
                // 如果是加入盘点组操作，按要加入的盘点组校验
                if ("donothing_joinreviewobj".equals(this.getOperateKey())) {
                    String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                    // The same variable parse runs again for each row, so a join always checks the
                    // target group.
                    reviewGroupId = Long.parseLong(joinReviewGroupIdStr);
                }

                // 当前盘点组协作人列表
                List<Long> collaborationIds = reviewGroupCollaborationIdMap.get(reviewGroupId);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean needContinueCheck = true;
                // A group missing from the map and a group with an empty list are both treated as
                // the user no longer being a collaborator.
                if (CollectionUtils.isEmpty(collaborationIds) || !collaborationIds.contains(currUserId)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin", new Object[0]));
                    needContinueCheck = false;
                }

                // Runs only if the first check passed, so a row gets at most one permission
                // message.
                if ("donothing_changegroup".equals(this.getOperateKey()) && needContinueCheck) {
                    String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
                    long afterGroupId = Long.parseLong(afterReviewGroup);
                    // The target group is looked up in the same map. If its id was not among the
                    // loaded groups, the lookup returns null and the row gets the error.
                    List<Long> afterCollaborationIds = reviewGroupCollaborationIdMap.get(afterGroupId);
                    if (CollectionUtils.isEmpty(afterCollaborationIds) || !afterCollaborationIds.contains(currUserId)) {
                        this.addErrorMessage(extendedData, ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin", new Object[0]));
                    }
                }
            }
        }

    }
}
