/*
 * Prepares starting an online calibration from a session. The organizers and calibration status
 * are loaded, and a dedicated validator checks each session before the operation goes on.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSessionOnlineCalibrateValidator;

/**
 * 校准会话发起在线校准
 */
public class CalibrateSessionOnlineCalibrateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The event's own key list is extended and set back, so keys it already held are kept.
        fieldKeys.addAll(Lists.newArrayList("organizers", "calibratestatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSessionOnlineCalibrateValidator());
    }
}
