/*
 * Rejects starting a review activity unless its activitystatus code equals
 * ActivityStatusEnum.WAIT_START's code. Each entity is checked independently, and each failing one
 * receives its own fatal error.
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
 * <p>盘点活动-启动-保存校验</p>
 */
public class ReviewActivityStartValidator extends HRDataBaseValidator {

  @Override
  public void validate() {
    super.validate();

    Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      String errorMsg = ResManager.loadKDString("盘点活动状态为“待启动”，才能启动。", "ReviewActivityStartValidator_0", "tdc-oatr-opplugin");

      // An activity whose status is already GOING fails here, so starting an activity twice is
      // refused.
      String activityStatus = dataEntity.getString("activitystatus");

      if (! HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())) {
        // 状态不为待启动
        addFatalErrorMessage(extendedDataEntity, errorMsg);

      }
    });
  }
}
