/*
 * Stops the deletion of dimension evaluation schemes that are still in use. It collects the keys
 * of the schemes being deleted, builds one filter on the dimension entry's scheme id, and runs it
 * against both review activities and review activity templates. Every scheme whose id shows up in
 * either result gets a fatal error.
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

public class EvaluationSchemeDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // The bill primary key is turned into text and then parsed as a Long. A key that is not
        // numeric throws NumberFormatException.
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(entity -> Long.valueOf(entity.getBillPkId().toString()))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("dimesionentry.evaluationscheme.id", "in", pkIds);
        //校验是否被盘点活动引用
        HRBaseServiceHelper actServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject[] actEvalSchemeObjs = actServiceHelper.queryOriginalArray("id," + "dimesionentry.evaluationscheme.id", new QFilter[]{filter});
        // One row comes back per matching dimension entry, so a scheme can appear more than once.
        // Duplicates do no harm, since the list is only searched with contains.
        List<Long> actEvalSchemeIds = Arrays.stream(actEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("dimesionentry.evaluationscheme.id"))
                .collect(Collectors.toList());
        //校验是否被活动模版引用
        HRBaseServiceHelper tplServiceHelper = new HRBaseServiceHelper("oatr_reviewactivitytpl");
        DynamicObject[] tplEvalSchemeObjs = tplServiceHelper.queryOriginalArray("id," + "dimesionentry.evaluationscheme.id", new QFilter[]{filter});
        List<Long> tplEvalSchemeIds = Arrays.stream(tplEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("dimesionentry.evaluationscheme.id"))
                .collect(Collectors.toList());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The match uses the entity's own id field, not the bill key that the filter was built
            // from.
            long pkId = dataEntity.getDataEntity().getLong("id");
            // If a scheme is referenced by both an activity and a template, the OR still adds only
            // one message.
            if ((HRCollUtil.isNotEmpty(actEvalSchemeIds) && actEvalSchemeIds.contains(pkId))
                    || (HRCollUtil.isNotEmpty(tplEvalSchemeIds) && tplEvalSchemeIds.contains(pkId))) {
                String errorTips = ResManager.loadKDString("“盘点维度评估方案”已被引用，无法删除。",
                        "EvaluationSchemeDeleteValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(dataEntity, errorTips);
            }
        }
    }
}
