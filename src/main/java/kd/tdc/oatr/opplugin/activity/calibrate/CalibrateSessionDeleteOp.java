/*
 * Handles deleting calibration sessions within the HR data operation lifecycle. It loads the
 * organizer, status and review activity fields, sets an option and then registers a delete
 * validator. After the transaction it records collaboration data for the review activity of the
 * sessions.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateDeleteValidator;

/**
 * 删除校准会话
 */
public class CalibrateSessionDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added to the keys the event already requests; reviewactivity must be
        // among them, or the activity id read after the transaction would not be loaded.
        fieldKeys.addAll(Lists.newArrayList("organizers", "calibratestatus", "reviewactivity"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Set before the base class registers its validators, so the option is already present
        // when they are added.
        getOption().setVariableValue("ignorerefentityids", "oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new CalibrateDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first deleted session's activity is used, so a batch is treated as belonging to
        // a single activity.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        ReviewActivityApplicationService service = ServiceFactory.getService(
                ReviewActivityApplicationService.class);
        service.recordCollaborationBusinessData(activityId);
    }
}
