package kd.tdc.oatr.bussiness.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.message.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;

/**
 * The questionnaires of review objects: employee questionnaires (oatr_employeeeval, questionnaire
 * 1010) and superior questionnaires (oatr_superioreval, questionnaire 1020). A questionnaire is
 * waiting for submission (evalstatus "A"), submitted ("B") or terminated ("C").
 */
public class ReviewQuestionService {

    public static final long EMP_QUESTIONNAIRE_ID = 1010L;
    public static final long SUPERIOR_QUESTIONNAIRE_ID = 1020L;
    public static final String WAIT_SUBMIT = "A";
    public static final String TERMINATED = "C";

    private static final HRBaseServiceHelper EMP_EVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");
    private static final HRBaseServiceHelper SUPERIOR_EVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    /**
     * Sends a message to the evaluator of each waiting employee questionnaire of the objects that
     * has none yet, and keeps its id.
     */
    public void sendEmpQuestionMessage(DynamicObject[] reviewObjects, OperateOption option) {
        sendQuestionMessage(EMP_EVAL_HELPER, idsOf(reviewObjects), null,
                ResManager.loadKDString("请填写盘点员工问卷", "ReviewQuestionService_5", "tdc-oatr-business"));
    }

    /**
     * Sends a message to each chosen superior of the objects whose questionnaire is waiting and
     * has none yet, and keeps its id.
     */
    public void sendSuperiorQuestionMessage(DynamicObject[] reviewObjects, Map<Long, Set<Long>> superiorMap,
                                            long activityId, OperateOption option) {
        sendQuestionMessage(SUPERIOR_EVAL_HELPER, idsOf(reviewObjects), superiorMap,
                ResManager.loadKDString("请填写盘点上级评价问卷", "ReviewQuestionService_6", "tdc-oatr-business"));
    }

    private void sendQuestionMessage(HRBaseServiceHelper helper, List<Long> reviewObjIds,
                                     Map<Long, Set<Long>> evaluators, String title) {
        List<DynamicObject> sent = new ArrayList<>();
        for (DynamicObject question : waitingQuestions(helper, reviewObjIds, evaluators)) {
            if (HRStringUtils.isNotEmpty(question.getString("messageid"))) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setTitle(title);
            message.setContent(question.getString("reviewobject.name"));
            message.setEntityNumber(helper.getEntityName());
            message.setBizDataId(question.getLong("id"));
            message.setUserIds(new ArrayList<>(Collections.singletonList(question.getLong("evaluator.user.id"))));
            question.set("messageid", String.valueOf(MessageCenterServiceHelper.sendMessage(message)));
            sent.add(question);
        }
        helper.save(sent.toArray(new DynamicObject[0]));
    }

    /**
     * The waiting questionnaires of the objects; with evaluators given, only those of the
     * evaluators listed for each object.
     */
    private static List<DynamicObject> waitingQuestions(HRBaseServiceHelper helper, List<Long> reviewObjIds,
                                                        Map<Long, Set<Long>> evaluators) {
        DynamicObject[] questions = helper.query("reviewobject,evaluator,evalstatus,messageid", new QFilter[]{
                new QFilter("reviewobject", "in", reviewObjIds), new QFilter("evalstatus", "=", WAIT_SUBMIT)});
        return Arrays.stream(questions).filter(question -> evaluators == null || evaluators
                .getOrDefault(question.getLong("reviewobject.id"), Collections.emptySet())
                .contains(question.getLong("evaluator.id"))).collect(Collectors.toList());
    }

    private static List<Long> idsOf(DynamicObject[] reviewObjects) {
        return Arrays.stream(reviewObjects).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Terminates the waiting questionnaires of both kinds of the objects.
     */
    public void terminateQuestion(List<Long> reviewObjIds, String reason) {
        terminateEmpQuestion(reviewObjIds, reason);
        terminateSuperiorQuestion(reviewObjIds, reason);
    }

    public void terminateEmpQuestion(List<Long> reviewObjIds, String reason) {
        terminate(EMP_EVAL_HELPER, reviewObjIds, null, reason);
    }

    public void terminateSuperiorQuestion(List<Long> reviewObjIds, String reason) {
        terminate(SUPERIOR_EVAL_HELPER, reviewObjIds, null, reason);
    }

    /**
     * Terminates the questionnaires of objects whose review is stopped.
     */
    public void terminateQuestionByTerminal(List<Long> reviewObjIds) {
        terminateQuestion(reviewObjIds, ResManager.loadKDString("基于终止盘点执行问卷终止", "ReviewQuestionService_0", "tdc-oatr-business"));
    }

    /**
     * Terminates the questionnaires of objects that are deleted.
     */
    public void terminateQuestionByDelete(List<Long> reviewObjIds) {
        terminateQuestion(reviewObjIds, ResManager.loadKDString("基于删除盘点对象执行问卷终止", "ReviewQuestionService_2", "tdc-oatr-business"));
    }

    /**
     * Terminates the superior questionnaires of the evaluators listed for each object.
     */
    public void terminateQuestionByPerson(Map<Long, Set<Long>> reviewObjEvaluators) {
        terminate(SUPERIOR_EVAL_HELPER, new ArrayList<>(reviewObjEvaluators.keySet()), reviewObjEvaluators,
                ResManager.loadKDString("基于修改评价人执行问卷终止", "ReviewQuestionService_3", "tdc-oatr-business"));
    }

    private void terminate(HRBaseServiceHelper helper, List<Long> reviewObjIds, Map<Long, Set<Long>> evaluators,
                           String reason) {
        if (reviewObjIds.isEmpty()) {
            return;
        }
        DynamicObject[] questions = waitingQuestions(helper, reviewObjIds, evaluators).toArray(new DynamicObject[0]);
        for (DynamicObject question : questions) {
            question.set("evalstatus", TERMINATED);
            question.set("terminatedesc", reason);
        }
        helper.save(questions);
        ServiceFactory.getService(ReviewEmpEvalQueryService.class).retractMessage(questions);
    }
}
