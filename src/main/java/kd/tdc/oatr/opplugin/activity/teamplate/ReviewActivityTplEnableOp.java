/*
 * Enable operation plug-in for review activity templates. It adds the enable flag, the
 * talentmapentry entry and its columns, entryentity_outer and evaluationitem to the fields loaded
 * for each template. It then registers the talent map validator after the base validators.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * @Description：审核活动模板启用操作插件
 */
public class ReviewActivityTplEnableOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Dotted keys such as talentmapentry.xaxisdim name columns inside the talentmapentry
        // entry. The list is extended in place and set back, so keys already requested are kept.
        fieldKeys.addAll(Lists.newArrayList("enable", "talentmapentry", "talentmapentry.referstrategy",
            "talentmapentry.gridtemplate", "talentmapentry.xaxisdim", "talentmapentry.yaxisdim",
            "talentmapentry.talentmapconfig_tag", "entryentity_outer", "evaluationitem"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }
}
