/*
 * Reads, saves and picks employee questionnaires, and recalls the message-center messages attached
 * to them. getReviewObjectLastQuestion queries all questionnaires of the objects at once and keeps
 * per object the first under NEWEST_FIRST; retractMessage is called by ReviewQuestionService after
 * it terminates questionnaires of either kind.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Employee questionnaires (oatr_employeeeval), and the messages of questionnaires.
 */
public class ReviewEmpEvalQueryService {

    private static final HRBaseServiceHelper EMP_EVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");

    /** Newest first: by creation time, then by id. */
    static final Comparator<DynamicObject> NEWEST_FIRST = Comparator
            .comparing((DynamicObject q) -> q.getDate("createtime"), Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
            .thenComparingLong(q -> q.getLong("id")).reversed();

    public DynamicObject getQuestionById(long questionId) {
        return EMP_EVAL_HELPER.queryOne(questionId);
    }

    public void save(DynamicObject[] questions) {
        EMP_EVAL_HELPER.save(questions);
    }

    /**
     * Recalls the message of each questionnaire that has one.
     */
    public void retractMessage(DynamicObject[] questions) {
        for (DynamicObject question : questions) {
            String messageId = question.getString("messageid");
            // Questionnaires with an empty messageid were never sent a message and are skipped;
            // the stored id is parsed as a long before the recall.
            if (HRStringUtils.isNotEmpty(messageId)) {
                MessageCenterServiceHelper.recallMessage(Long.parseLong(messageId));
            }
        }
    }

    /**
     * Review object id to its newest employee questionnaire.
     */
    public Map<Long, DynamicObject> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        // Objects with no questionnaire get no key.
        Map<Long, DynamicObject> newest = new HashMap<>(reviewObjIds.size());
        for (DynamicObject question : EMP_EVAL_HELPER.query("reviewobject,evalstatus,createtime",
                new QFilter[]{new QFilter("reviewobject", "in", reviewObjIds)})) {
            // The merge keeps the questionnaire that sorts first under NEWEST_FIRST: later
            // createtime wins, ties go to the larger id, and a null createtime sorts as the
            // oldest. E.g. ids 5 and 8 created at the same time keep 8.
            newest.merge(question.getLong("reviewobject.id"), question,
                    (kept, other) -> NEWEST_FIRST.compare(kept, other) <= 0 ? kept : other);
        }
        return newest;
    }
}
