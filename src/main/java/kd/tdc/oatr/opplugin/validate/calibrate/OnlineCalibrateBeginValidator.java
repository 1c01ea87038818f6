/*
 * Checks, before online calibration begins, that the calibration session's talent map still
 * exists. Only the first data entity is inspected. Its calibratesession.id is passed to
 * CalibrateSessionApplicationService.validateWaitStartTalentMap, and a false result adds a fatal
 * error to that entity.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;

/**
 * <p>
 * 校准会-在线校准-在线校准-开始校准校验
 * </p>
 */
public class OnlineCalibrateBeginValidator extends HRDataBaseValidator {

    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // With no entities there is nothing to check, and reading entities[0] below would throw.
        if (entities.length == 0) {
            return;
        }
        DynamicObject dataEntity = entities[0].getDataEntity();
        long sessionId = dataEntity.getLong("calibratesession.id");
        boolean isTalentMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
        String errorMsg = ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请在校准会中重新选择数据。", "OnlineCalibrateBeginValidator_0", "tdc-oatr-opplugin");
        if (!isTalentMapExists) {
            addFatalErrorMessage(entities[0], errorMsg);
        }
    }
}
