/*
 * Finishes online calibration for a batch of records inside the operation transaction. It follows
 * the same steps as the begin operation but adds no validator of its own, and it also loads the
 * modifier and modify time. All records go to finishCalibrate, and collaboration data is then
 * recorded for the first record's activity.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;

/**
 * 在线校准-完成校准
 */
public class OnlineCalibrationFinishOp extends HRDataBaseOp {

    private final OnlineCalibrationApplicationService calibrationApplicationService = ServiceFactory.getService(
            OnlineCalibrationApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // modifier and modifytime are loaded in addition to the begin fields, so they are present
        // on the records passed to finishCalibrate.
        fieldKeys.addAll(Lists.newArrayList("person", "calibratebefore",
                "calibrateresult", "calibratereason", "reviewactivity", "reviewobject",
                "calibratesession", "modifier", "modifytime"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntity = e.getDataEntities();
        // With no records, neither finishCalibrate nor the collaboration record is called.
        if (dataEntity.length == 0) {
            return;
        }
        List<DynamicObject> calibrateObjs = Arrays.stream(dataEntity)
                .collect(Collectors.toList());
        calibrationApplicationService.finishCalibrate(calibrateObjs);
        // The batch is treated as one activity, taken from the first record; a record with no
        // activity skips only the collaboration step.
        DynamicObject activityObj = calibrateObjs.get(0).getDynamicObject("reviewactivity");
        if(activityObj != null) {
            long activityId = HRDyObjectPropUtil.getId(activityObj);
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }
}
