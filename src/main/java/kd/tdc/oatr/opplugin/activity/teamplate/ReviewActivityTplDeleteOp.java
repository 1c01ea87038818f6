/*
 * Delete operation plug-in for review activity templates: it skips the reference check for the
 * oatr_colreviewactivity entity, keeps the base validators and then adds the template delete
 * validator.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplDeleteValidator;

/**
 * @Description：审核活动模板删除操作插件
 */
public class ReviewActivityTplDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Set before the base class adds its validators, under the ignorerefentityids option key.
        getOption()
            .setVariableValue("ignorerefentityids", "oatr_colreviewactivity");//忽略引用检查
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplDeleteValidator());
    }
}
