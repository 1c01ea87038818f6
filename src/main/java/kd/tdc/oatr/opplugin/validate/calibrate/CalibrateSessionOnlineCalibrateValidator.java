/*
 * Guards the online calibration action on calibration sessions. For each entity, when the
 * operation's collaboration_flag is "1", the current user must be among the session's organizer
 * ids. In every case, CalibrateSessionApplicationService.validateWaitStartTalentMap is asked with
 * the session id whether the session's talent map still exists, and a false result adds a fatal
 * error. Both checks run for every entity, so one session can collect two errors.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;

/**
 * <p>
 * 校准操作-在线校准校验
 * </p>
 */
public class CalibrateSessionOnlineCalibrateValidator extends HRDataBaseValidator {

    /**
     * Instance field, so the service is fetched from ServiceFactory each time a validator is
     * constructed.
     */
    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        OperateOption option = getOption();
        String collaborationFlag = option.getVariableValue("collaboration_flag");
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 组织者校验
            DynamicObjectCollection organizerColl = dataEntity.getDynamicObjectCollection("organizers");
            Set<Long> organizers = organizerColl.stream().map(organizer -> organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if (HRStringUtils.equals(collaborationFlag, "1") && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理员及校准会组织者可进行在线校准。", "CalibrateSessionOnlineCalibrateValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            long sessionId = dataEntity.getLong("id");
            // This call runs even when the organizer check above has already failed for the
            // entity.
            boolean isTalentMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
            String errorMsg = ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请在校准会中重新选择数据。", "CalibrateSessionOnlineCalibrateValidator_1", "tdc-oatr-opplugin");
            if (!isTalentMapExists) {
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
