/*
 * Rejects review objects that cannot be stopped. The activity status must be waiting-to-start or
 * going, and the object's review status must be waiting-to-start, going-unchecked or
 * going-checked. An object whose status shows it has already left gets a specific message. All
 * errors are fatal.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Each row is checked on its own, with no shared state and no service calls.
 */
public class ReviewObjectStopValidator extends HRDataBaseValidator {



    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {


            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String activityStatus = dataEntity.getString("reviewactivity.activitystatus");
            // Any activity status other than the two codes fails, including a null status.
            if(!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    &&!HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())){
                String errorMsg = ResManager.loadKDString("盘点活动状态为“进行中”，才能终止盘点。", "ReviewObjectStopValidator_0", "tdc-oatr-opplugin", new Object[0]);
                // The status checks below still run, so a row can collect two fatal messages.
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            String reviewStatus = dataEntity.getString("reviewstatus");
            // 对象已退出

            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.UN_IN.getCode())) {
                // The exited status is tested first so that it gets this message rather than the
                // generic status message below.
                String errorMsg = ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectStopValidator_3", "tdc-oatr-opplugin", new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }  else if(!HRStringUtils.equals(reviewStatus, ObjectStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())
                    && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode()) ) {
                // Any status that is neither exited nor one of the three allowed codes gets this
                // message.
                String errorMsg = ResManager.loadKDString("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。", "ReviewObjectStopValidator_1", "tdc-oatr-opplugin", new Object[0]);

                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });


    }



}
