/*
 * Stops the deletion of review objects in two cases. The first is when the object's activity is
 * neither waiting to start nor in progress. The second is when the object already has online
 * calibration data in a session whose status is the END code. All calibrations for the objects
 * being deleted are fetched with one query and reduced to a set of object ids. Each object is then
 * checked against its activity status and that set, and both errors are fatal.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class ReviewObjectDeleteValidator extends HRDataBaseValidator {

    /**
     * The helper is an instance field, so a new one is created with each validator.
     */
    private HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    @Override
    public void validate() {
        super.validate();

        List<Long> ids = Arrays.stream(this.getDataEntities())
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // The two filters are applied together, so only calibrations of these objects whose
        // session has the END status come back.
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", ids);
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "=",
                CalibrateSessionStatusEnum.END.getCode());
        DynamicObject[] onlineCalibrations = ONLINECALIBRATION_HELPER.query("id,reviewobject.id",
                new QFilter[]{reviewObjectQF, calibrateStatusQF});
        // A Set removes duplicate object ids, since an object can have many calibration rows. It
        // also keeps the per-entity contains check cheap.
        Set<Long> reviewObjs = Arrays.stream(onlineCalibrations)
                .map(onlineCalibration -> onlineCalibration.getLong("reviewobject.id"))
                .collect(Collectors.toSet());

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String activityStatus = dataEntity.getString("reviewactivity.activitystatus");
            // Only the WAIT_START and GOING codes pass. Any other status, including one that
            // matches neither code, adds the error.
            if (!(HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    || HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode()))) {
                // 校验盘点对象的盘点活动状态
                String errorMsg = ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能删除盘点对象。",
                        "ReviewObjectDeleteValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            // This check does not depend on the status check, so one object can get both fatal
            // errors.
            if (reviewObjs.contains(dataEntity.getLong("id"))) {
                // 校验是否存在校准数据
                String errorMsg = ResManager.loadKDString("人员已存在校准数据，不支持删除，可操作终止盘点。",
                        "ReviewObjectDeleteValidator_1", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });


    }
}
