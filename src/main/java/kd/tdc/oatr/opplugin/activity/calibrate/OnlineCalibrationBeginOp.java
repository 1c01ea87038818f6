/*
 * Starts online calibration for a batch of calibration records. It loads the person, the before
 * and after results, the reason, and the activity, review object and session references. It
 * validates the batch, then inside the transaction passes all the records to the online
 * calibration service to begin calibrating. It then records collaboration data for the activity of
 * the first record.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.OnlineCalibrateBeginValidator;

/**
 * 在线校准-校准开始
 */
public class OnlineCalibrationBeginOp extends HRDataBaseOp {

    /**
     * Resolved once per plugin instance; the same service both begins the calibration and records
     * collaboration data.
     */
    private final OnlineCalibrationApplicationService calibrationApplicationService = ServiceFactory.getService(
            OnlineCalibrationApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("person", "calibratebefore",
                "calibrateresult", "calibratereason", "reviewactivity", "reviewobject",
                "calibratesession"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnlineCalibrateBeginValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntity = e.getDataEntities();
        // An empty batch skips both service calls, so nothing is begun and no collaboration data
        // is recorded.
        if (dataEntity.length == 0) {
            return;
        }
        // Copied into a List because the service takes a list.
        List<DynamicObject> calibrateObjs = Arrays.stream(dataEntity)
                .collect(Collectors.toList());
        calibrationApplicationService.beginCalibrate(calibrateObjs);

        // The whole batch is taken to share the first record's activity; when that record has no
        // activity reference, calibration still begins but no collaboration data is recorded.
        DynamicObject activityObj = calibrateObjs.get(0).getDynamicObject("reviewactivity");
        if(activityObj != null) {
            long activityId = HRDyObjectPropUtil.getId(activityObj);
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }
}
