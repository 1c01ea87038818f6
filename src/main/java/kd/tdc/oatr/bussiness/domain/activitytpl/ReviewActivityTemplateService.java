package kd.tdc.oatr.bussiness.domain.activitytpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;

/**
 * Review activity templates.
 */
public class ReviewActivityTemplateService {

    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");

    /**
     * Adds each delta to the activitynum of its template, never below 0.
     */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> tplActivityNumOfRef) {
        ReviewPlanService.updateActivityNumOfRef(TEMPLATE_HELPER, tplActivityNumOfRef);
    }
}
