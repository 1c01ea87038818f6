package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads evaluation schemes.
 */
public class EvaluationSchemeQueryService {

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("oatr_evaluationscheme");

    /**
     * Flat rows "id" and "entryentity.evaluationitem.id", one per item of each scheme; a scheme
     * without items gives one row with item id 0.
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        return SCHEME_HELPER.queryOriginalArray("id,entryentity.evaluationitem.id",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }
}
