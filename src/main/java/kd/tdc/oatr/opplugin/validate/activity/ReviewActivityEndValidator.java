/*
 * Rejects completing a review activity unless its activitystatus code equals
 * ActivityStatusEnum.GOING's code. Each entity is checked on its own and gets its own fatal error,
 * so one failing row does not stop the rest from being validated.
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
 * <p>盘点活动-完成-保存校验</p>
 */
public class ReviewActivityEndValidator extends HRDataBaseValidator {

  @Override
  public void validate() {
    super.validate();

    Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      String errorMsg = ResManager.loadKDString("仅可完成状态为“进行中”的盘点活动。", "ReviewActivityEndValidator_0", "tdc-oatr-opplugin");

      // The status is read from the entity being operated on, not reloaded from the database.
      String activityStatus = dataEntity.getString("activitystatus");

      if (! HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
        // 状态不为进行中
        addFatalErrorMessage(extendedDataEntity, errorMsg);

      }
    });
  }
}
