/*
 * Saves a calibration session and syncs its online calibration data in the same transaction. The
 * caller passes reviewObjIds as a JSON array of longs, along with activityId and talentmap, as
 * operation variables. Before the transaction writes, the session's person count is set from the
 * id list and the service syncs the online calibration data for that session. After the
 * transaction, collaboration data is recorded for the activity.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSaveValidator;

/**
 * 保存校准会话
 */
public class CalibrateSessionSaveOp extends HRDataBaseOp {
    private static final Log log = LogFactory.getLog(CalibrateSessionSaveOp.class);
    /**
     * Resolved once per plugin instance and used inside the transaction.
     */
    private final OnlineCalibrationApplicationService calibrationApplicationService = ServiceFactory.getService(
            OnlineCalibrationApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewactivity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first entity is handled, so this operation expects a single session per call.
        DynamicObject calibrateSessionObj = e.getDataEntities()[0];
        String reviewObjIdsStr = getOption().getVariableValue("reviewObjIds");
        String activityIdStr = getOption().getVariableValue("activityId");

        // For example, "[101,102,103]" becomes three ids, and calibratepersonnum is set to 3.
        List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdsStr,
                new TypeReference<List<Long>>() {
                });
        calibrateSessionObj.set("calibratepersonnum", reviewObjIds.size());
        long calibrateSessionId = calibrateSessionObj.getLong("id");
        // activityId must be a numeric string; otherwise Long.parseLong throws
        // NumberFormatException and the save does not complete.
        long activityId = Long.parseLong(activityIdStr);
        String talentMapId = getOption().getVariableValue("talentmap");
        calibrationApplicationService.syncOnlineCalibrationData(activityId, calibrateSessionId,
                reviewObjIds, talentMapId);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Read from the option again rather than from the entity, so the caller must also supply
        // activityId for this step.
        String activityId = getOption().getVariableValue("activityId");
        ReviewActivityApplicationService service = ServiceFactory.getService(
                ReviewActivityApplicationService.class);
        service.recordCollaborationBusinessData(Long.parseLong(activityId));
    }
}
