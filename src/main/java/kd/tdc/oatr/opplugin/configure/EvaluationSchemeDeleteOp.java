/*
 * Delete operation plug-in for evaluation schemes: it keeps the base class validators and appends
 * the evaluation scheme delete validator after them.
 */
package kd.tdc.oatr.opplugin.configure;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.configure.EvaluationSchemeDeleteValidator;

/**
 * @Description：测评方案删除
 */
public class EvaluationSchemeDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new EvaluationSchemeDeleteValidator());
    }
}
