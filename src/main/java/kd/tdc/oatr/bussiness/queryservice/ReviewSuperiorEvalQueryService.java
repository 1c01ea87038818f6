/*
 * Reads and saves superior questionnaires through one shared HR base-data helper. For a list of
 * review objects, it finds the newest questionnaire each evaluator wrote about each object. One
 * query returns every questionnaire of the given objects, a merge keeps one row per review object
 * and evaluator pair, and a second pass groups the kept rows by review object.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Superior questionnaires (oatr_superioreval).
 */
public class ReviewSuperiorEvalQueryService {

    private static final HRBaseServiceHelper SUPERIOR_EVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    public DynamicObject getQuestionById(long questionId) {
        // Looks the questionnaire up by primary key alone.
        return SUPERIOR_EVAL_HELPER.queryOne(questionId);
    }

    public void save(DynamicObject[] questions) {
        SUPERIOR_EVAL_HELPER.save(questions);
    }

    /**
     * Review object id to the newest superior questionnaire of each of its evaluators.
     */
    public Map<Long, Set<DynamicObject>> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        Map<String, DynamicObject> newestByEvaluator = new HashMap<>();
        for (DynamicObject question : SUPERIOR_EVAL_HELPER.query("reviewobject,evaluator,evalstatus,createtime",
                new QFilter[]{new QFilter("reviewobject", "in", reviewObjIds)})) {
            // The key joins both ids, so review object 12 and evaluator 34 give "12/34". On a
            // repeated key the merge keeps the row that NEWEST_FIRST orders first, and on a tie it
            // keeps the row read earlier.
            newestByEvaluator.merge(question.getLong("reviewobject.id") + "/" + question.getLong("evaluator.id"), question,
                    (kept, other) -> ReviewEmpEvalQueryService.NEWEST_FIRST.compare(kept, other) <= 0 ? kept : other);
        }
        // An object with no questionnaire gets no key here, so callers see a missing entry rather
        // than an empty set.
        Map<Long, Set<DynamicObject>> newest = new HashMap<>(reviewObjIds.size());
        newestByEvaluator.values().forEach(question ->
                newest.computeIfAbsent(question.getLong("reviewobject.id"), k -> new HashSet<>()).add(question));
        return newest;
    }
}
