/*
 * Rejects stopping a review activity unless its activitystatus is either the GOING or the
 * WAIT_START code of ActivityStatusEnum. Each entity is checked independently and receives its own
 * fatal error when its status falls outside those two.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * <p>盘点活动-终止-保存校验</p>
 */
public class ReviewActivityStopValidator extends HRDataBaseValidator {

  @Override
  public void validate() {
    super.validate();

    Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      String errorMsg = ResManager.loadKDString("仅可终止状态为“进行中”、“待启动”的盘点活动。", "ReviewActivityStopValidator_0", "tdc-oatr-opplugin");

      String activityStatus = dataEntity.getString("activitystatus");

      // The allowed set is rebuilt for each entity. Any status code other than these two, such as
      // one already ended, fails the contains test.
      Set<String> status = Sets.newHashSet(ActivityStatusEnum.GOING.getCode(), ActivityStatusEnum.WAIT_START.getCode());
      if (! status.contains(activityStatus)) {
        // 状态不为进行中或待启动
        addFatalErrorMessage(extendedDataEntity, errorMsg);

      }
    });
  }
}
