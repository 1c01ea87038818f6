/*
 * Rejects deleting a review activity unless its activitystatus code equals
 * ActivityStatusEnum.WAIT_START's code. Each entity is checked on its own and gets its own fatal
 * error, so one failing row does not stop the others from being validated.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动-删除校验
 */
public class ReviewActivityDeleteValidator extends HRDataBaseValidator {

  @Override
  public void validate() {
    super.validate();
    Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      // The message is loaded for every entity, but only entities whose status fails the check
      // receive it.
      String errorMsg = ResManager.loadKDString("仅可删除状态为“待启动”的盘点活动。", "ReviewActivityDeleteValidator_0", "tdc-oatr-opplugin");


      String activityStatus = dataEntity.getString("activitystatus");

      if (! HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())) {
        // 状态不为待启动
        addFatalErrorMessage(extendedDataEntity, errorMsg);

      }
    });
  }
}
