/*
 * Checks the move of review objects to another review group. Two values are read from operation
 * variables: the target group id and the activity id. From these, the validator works out once
 * whether the group exists and whether the activity allows the change. Each object is first
 * checked for existence with the ReviewObjectOperate helpers. If it exists, three independent
 * checks follow: the target group still exists, the object is not already in that group, and the
 * activity state allows the change.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 盘点对象调整所属组操作校验器
 */
public class ReviewObjectChangeGroupValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    /**
     * Unlike the static activity service, this service is looked up again for each validator
     * instance.
     */
    private final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);

    private static final ReviewActivityQueryService activityService = ServiceFactory.getService(ReviewActivityQueryService.class);

    @Override
    public void validate() {
        super.validate();
        // 获取调整后所属盘点组id
        String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
        // If after_reviewgroup is absent or not numeric, parseLong throws NumberFormatException
        // before any entity is checked.
        long afterGroupId = Long.parseLong(afterReviewGroup);
        // 校验盘点组是否存在
        boolean exists = reviewGroupService.isExists(afterGroupId);
        // 获取盘点活动id
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        // 获取盘点活动
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        // 校验启动状态
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);
        // 校验盘点对象是否存在
        Map<Long, Boolean> dataExistMap = getDataExistMap(this.getDataEntities());
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            // A missing object gets only the no-longer-exists error. The checks below are skipped
            // for it.
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            long reviewGroupId = dataEntity.getLong("reviewgroup.id");
            // 盘点组是否存在
            if (!exists) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点组已不存在，无法继续操作，请刷新页面。",
                        "ReviewObjectChangeGroupValidator_1", "tdc-oatr-opplugin"));
            }
            // 是否已为该组成员
            if (afterGroupId == reviewGroupId) {
                String objName = dataEntity.getString("name");
                String groupName = dataEntity.getString("reviewgroup.name");
                this.addErrorMessage(extendedData,
                        String.format(ResManager.loadKDString("%1$s已加入盘点组：%2$s。",
                                        "ReviewObjectChangeGroupValidator_0",
                                        "tdc-oatr-opplugin"), objName, groupName));
            }
            // 盘点活动是否进行中、待启动中
            if (!reviewActivityIng) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能修改盘点组。",
                        "ReviewObjectChangeGroupValidator_2", "tdc-oatr-opplugin"));
            }
        }
    }
}
