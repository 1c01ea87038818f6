/*
 * Checks calibration sessions for save and related operations, using the operation's opName
 * variable to fill the messages. For each entity, when collaboration_flag is "1", the current user
 * must be among the organizer ids. Records loaded from the database must have a stored
 * calibratestatus of "A" or "B", fetched through CalibrateSessionService. The linked review
 * activity, fetched through ReviewActivityService, must be WAIT_START or GOING. The three checks
 * run independently, and failures are added through addErrorMessage.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 校准会-保存校验
 * </p>
 */
public class CalibrateSaveValidator extends HRDataBaseValidator {
  /**
   * Both services are looked up once from ServiceFactory and held statically for all instances.
   */
  private static final ReviewActivityService activityService = ServiceFactory.getService(ReviewActivityService.class);

  private static final CalibrateSessionService calibrateSessionService = ServiceFactory.getService(CalibrateSessionService.class);

  @Override
  public void validate() {
    for (ExtendedDataEntity extendedData : getDataEntities()) {
      DynamicObject dataEntity = extendedData.getDataEntity();
      // 获取操作类型
      String opName = getOption().getVariableValue("opName");
      // The null default means a missing variable fails the isNotEmpty guard, and the organizer
      // check is skipped.
      String collaborationFlag = getOption().getVariableValue("collaboration_flag", null);
      if (StringUtils.isNotEmpty(collaborationFlag) && "1".equals(collaborationFlag)) {
        // 组织者校验
        DynamicObjectCollection organizers = dataEntity.getDynamicObjectCollection("organizers");
        Set<Long> organizerIds = organizers.stream()
                .map(obj -> obj.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
        long currUserId = RequestContext.get().getCurrUserId();
        if (!organizerIds.contains(currUserId)) {
          addErrorMessage(extendedData, String.format(ResManager.loadKDString("只有活动管理员及校准会组织者可操作%s。", "CalibrateSaveValidator_3", "tdc-oatr-opplugin"), opName));
        }
      }

      DataEntityState dataEntityState = dataEntity.getDataEntityState();
      // New records have no stored row yet, so the status check applies only to existing sessions.
      // It reads the persisted copy by id, not the edited entity.
      if (dataEntityState.getFromDatabase()) {
        // 数据库数据校验
        long id = dataEntity.getLong("id");
        DynamicObject dbCalibrateSession = calibrateSessionService.getCalibrateSession(id);
        String calibrateStatus = dbCalibrateSession.getString("calibratestatus");
        if (!"A".equals(calibrateStatus) && !"B".equals(calibrateStatus)) {
          addErrorMessage(extendedData, String.format(ResManager.loadKDString("仅可保存状态为“待启动”、“进行中”的校准会。", "CalibrateSaveValidator_0", "tdc-oatr-opplugin"), opName));
        }
      }

      // 盘点活动状态校验：启动和保存是当前数据是满足状态
      long activityId = dataEntity.getLong("reviewactivity.id");
      // The activity is reloaded by id, so its current persisted status decides: for example, a
      // GOING activity passes, and any code other than WAIT_START or GOING adds an error.
      DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
      String activityStatus = reviewActivity.getString("activitystatus");
      if (!ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus) && !ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
        addErrorMessage(extendedData, String.format(ResManager.loadKDString("盘点活动状态为“待启动”、“进行中”，才能%s。", "CalibrateSaveValidator_1", "tdc-oatr-opplugin"), opName));
      }
    }
  }
}
