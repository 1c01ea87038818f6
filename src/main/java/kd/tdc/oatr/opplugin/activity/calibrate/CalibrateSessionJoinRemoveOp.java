/*
 * Configures the join and remove operations on a calibration session: the review activity field is
 * loaded, and each session is checked with the same validator the save operation uses.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSaveValidator;

/**
 * 校准会话加入、移出操作
 */
public class CalibrateSessionJoinRemoveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Added so the review activity is loaded for the validators on this operation.
        e.getFieldKeys().add("reviewactivity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSaveValidator());
    }
}
