/*
 * Delete operation plug-in for review plans: it asks for planstatus to be loaded with each plan
 * and appends the review plan delete validator after the base class validators.
 */
package kd.tdc.oatr.opplugin.reviewplan;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.ReviewPlanDeleteValidator;

/**
 * @Description：审核计划删除操作插件
 */
public class ReviewPlanDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // planstatus is the field that the start, stop and end plug-ins in this package write.
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanDeleteValidator());
    }
}
