/*
 * Checks the change-evaluator operation on review objects. The activity id is read from the
 * operation variable "reviewactivity", and the activity is loaded once to learn whether it is
 * running. Each object is first checked for existence with the shared ReviewObjectOperate helpers,
 * and only then against the activity state.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 盘点对象修改评价人操作校验器
 */
public class ReviewObjectChangeEvaluatorValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    /**
     * The service is static, so all instances of this validator share it.
     */
    private static final ReviewActivityQueryService activityService = ServiceFactory.getService(ReviewActivityQueryService.class);

    @Override
    public void validate() {
        // 获取盘点活动id
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        // A missing or non-numeric variable makes parseLong throw NumberFormatException, and the
        // whole validation fails.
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
            // A non-empty message means the object no longer exists. continue skips the status
            // check, so a missing object gets only that one error.
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            // 盘点活动是否进行中
            if (!reviewActivityIng) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”，才能修改评价人。",
                        "ReviewObjectChangeEvaluatorValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
