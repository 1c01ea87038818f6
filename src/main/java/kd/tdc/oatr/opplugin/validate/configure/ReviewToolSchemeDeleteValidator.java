/*
 * Stops the deletion of review tool schemes that are still in use. It collects the keys being
 * deleted and queries review activity templates and review tools for outer-tool entry rows that
 * point at any of those keys. It then adds a fatal error to every scheme found in either result.
 */
package kd.tdc.oatr.opplugin.validate.configure;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ReviewToolSchemeDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 校验删除的数据是否被活动模版引用
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(entity -> Long.valueOf(entity.getBillPkId().toString()))
                .collect(Collectors.toList());

        HRBaseServiceHelper tplServiceHelper = new HRBaseServiceHelper("oatr_reviewactivitytpl");
        // Matches template rows whose outer-tool entry refers to any scheme being deleted.
        QFilter filter = new QFilter("entryentity_outer.outer_tool.id", "in", pkIds);
        DynamicObject[] tplEvalSchemeObjs = tplServiceHelper.queryOriginalArray("id," + "entryentity_outer.outer_tool.id",
                new QFilter[]{filter});
        // The result holds one id per matching entry row, so an id can repeat. Only membership is
        // checked later.
        List<Long> tplEvalSchemeIds = Arrays.stream(tplEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("entryentity_outer.outer_tool.id"))
                .collect(Collectors.toList());

        // 校验删除的数据是否被引用
        HRBaseServiceHelper toolServiceHelper = new HRBaseServiceHelper("oatr_reviewtool");
        // The filter is rebuilt with the same field and keys for the review tool entity. Review
        // tools use the same outer-tool entry path as templates.
        QFilter toolFilter = new QFilter("entryentity_outer.outer_tool.id", "in", pkIds);
        DynamicObject[] toolEvalSchemeObjs = toolServiceHelper.queryOriginalArray("id," + "entryentity_outer.outer_tool.id",
                new QFilter[]{toolFilter});
        List<Long> toolEvalSchemeIds = Arrays.stream(toolEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("entryentity_outer.outer_tool.id"))
                .collect(Collectors.toList());

        // Each entity is checked by its id field against both reference lists.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long pkId = dataEntity.getDataEntity().getLong("id");
            // The OR means a scheme referenced in both places still gets a single message.
            if ((HRCollUtil.isNotEmpty(tplEvalSchemeIds) && tplEvalSchemeIds.contains(pkId))
                    || (HRCollUtil.isNotEmpty(toolEvalSchemeIds) && toolEvalSchemeIds.contains(pkId))) {
                String errorTips = ResManager.loadKDString("“盘点工具评估方案”已被引用，无法删除。",
                        "ReviewToolSchemeDeleteValidator_0", "tdc-oatr-opplugin");
                // The error is fatal, so the referenced scheme is not deleted.
                this.addFatalErrorMessage(dataEntity, errorTips);
            }
        }
    }
}
