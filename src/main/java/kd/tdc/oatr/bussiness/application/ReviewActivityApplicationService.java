package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.message.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The application service of review activities: saving them, their review objects, groups and
 * questionnaires.
 */
public class ReviewActivityApplicationService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");
    private static final HRBaseServiceHelper EMP_EVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");
    private static final HRBaseServiceHelper SUPERIOR_EVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");
    private static final String TEMPLATE_NUM_FLAG = "update_num_flagactivitytemplate";
    private static final String PLAN_NUM_FLAG = "update_num_flagreviewplan";

    // ---- activities

    /**
     * Prepares an activity for its save: a new one waits to start; the template's and the plan's
     * activitynum follow the references (-1 for the stored one, +1 for the new one), and the
     * deltas are added to the option variables that rollbackOperation reads.
     */
    public void saveReviewActivity(DynamicObject activity, OperateOption option) {
        long id = activity.getLong("id");
        DynamicObject stored = id == 0 ? null : ACTIVITY_HELPER.queryOne(id);
        if (stored == null) {
            activity.set("activitystatus", ActivityStatusEnum.WAIT_START.getCode());
        }
        Map<DynamicObject, Integer> templateDelta = referenceDelta(stored, activity, "activitytemplate");
        Map<DynamicObject, Integer> planDelta = referenceDelta(stored, activity, "reviewplan");
        // The counts are written in a transaction of their own, so a failed save keeps them and
        // undoes them in its rollbackOperation.
        try (TXHandle ignored = TX.requiresNew()) {
            ServiceFactory.getService(ReviewActivityTemplateService.class).updateTemplateActivityNumOfRef(templateDelta);
            ServiceFactory.getService(ReviewPlanService.class).updatePlanActivityNumOfRef(planDelta);
        }
        mergeNumFlag(option, TEMPLATE_NUM_FLAG, templateDelta);
        mergeNumFlag(option, PLAN_NUM_FLAG, planDelta);
    }

    private static Map<DynamicObject, Integer> referenceDelta(DynamicObject stored, DynamicObject activity, String field) {
        Map<DynamicObject, Integer> delta = new HashMap<>(2);
        DynamicObject before = stored == null ? null : stored.getDynamicObject(field);
        DynamicObject after = activity.getDynamicObject(field);
        long beforeId = before == null ? 0 : before.getLong("id");
        long afterId = after == null ? 0 : after.getLong("id");
        if (beforeId != afterId) {
            if (beforeId != 0) {
                delta.put(before, -1);
            }
            if (afterId != 0) {
                delta.put(after, 1);
            }
        }
        return delta;
    }

    @SuppressWarnings("unchecked")
    private static void mergeNumFlag(OperateOption option, String variable, Map<DynamicObject, Integer> delta) {
        if (delta.isEmpty()) {
            return;
        }
        Map<DynamicObject, Integer> merged = option.containsVariable(variable)
                ? (Map<DynamicObject, Integer>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(variable))
                : new HashMap<>(4);
        delta.forEach((reference, value) -> {
            DynamicObject key = merged.keySet().stream()
                    .filter(k -> k.getLong("id") == reference.getLong("id")).findFirst().orElse(reference);
            merged.merge(key, value, Integer::sum);
        });
        option.setVariableValue(variable, SerializationUtils.serializeToBase64(merged));
    }

    /**
     * Resets the map-before positions of the activity's objects from their dimension values.
     */
    public void updateReviewObjMapBeforePos(DynamicObject activity) {
        List<DynamicObject> reviewObjects = Arrays.asList(REVIEW_OBJECT_HELPER.query("entryentity_dimension,entryentity_mapbefore",
                new QFilter[]{new QFilter("reviewactivity", "=", activity.getLong("id"))}));
        ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);
        reviewObjectService.resetReviewObjMapBeforePos(reviewObjects, activity);
        reviewObjectService.save(reviewObjects);
    }

    /**
     * Each ended object of the activities gets a map row for every map-before row that has none:
     * an object not calibrated keeps its position.
     */
    public void syncReviewResult(List<Long> activityIds) {
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query("entryentity_mapbefore,entryentity_map", new QFilter[]{
                new QFilter("reviewactivity", "in", activityIds),
                new QFilter("reviewstatus", "=", ObjectStatusEnum.END.getCode())});
        for (DynamicObject reviewObject : reviewObjects) {
            Set<String> calibrated = reviewObject.getDynamicObjectCollection("entryentity_map").stream()
                    .map(row -> row.getString("mapkey")).collect(Collectors.toSet());
            for (DynamicObject before : reviewObject.getDynamicObjectCollection("entryentity_mapbefore")) {
                if (!calibrated.contains(before.getString("mapbeforekey"))) {
                    DynamicObject row = reviewObject.getDynamicObjectCollection("entryentity_map").addNew();
                    row.set("mapkey", before.getString("mapbeforekey"));
                    row.set("mapname", before.getString("mapbeforename"));
                    row.set("mapvalue", before.getString("mapbeforevalue"));
                }
            }
        }
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    /**
     * The review result of each object of the activities: its map names joined by "、".
     */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query("entryentity_map",
                new QFilter[]{new QFilter("reviewactivity", "in", activityIds)});
        for (DynamicObject reviewObject : reviewObjects) {
            reviewObject.set("reviewresult", reviewObject.getDynamicObjectCollection("entryentity_map").stream()
                    .map(row -> row.getString("mapname")).collect(Collectors.joining("、")));
        }
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    /**
     * Stamps the activity with the time and the user of the last collaboration.
     */
    public void recordCollaborationBusinessData(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity != null) {
            activity.set("colbizdatatime", new Date());
            activity.set("colbizdatauser", RequestContext.get().getCurrUserId());
            ACTIVITY_HELPER.save(activity);
        }
    }

    // ---- groups

    /**
     * Notifies the collaborators that are active in the groups and were not in the stored groups.
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] groups) {
        List<Long> ids = Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toList());
        sendMsgNotifyCollaborator(groups, GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /**
     * Notifies the collaborators that are active in the groups and were not active in the same
     * group among the groups before.
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] groups, DynamicObject[] groupsBefore) {
        for (DynamicObject group : groups) {
            Set<Long> activeBefore = Arrays.stream(groupsBefore).filter(before -> before.getLong("id") == group.getLong("id"))
                    .flatMap(before -> ReviewGroupService.activeCollaborators(before).stream()).collect(Collectors.toSet());
            for (Long userId : new HashSet<>(ReviewGroupService.activeCollaborators(group))) {
                if (!activeBefore.contains(userId)) {
                    MessageInfo message = new MessageInfo();
                    message.setTitle(ResManager.loadKDString("你已被设置为盘点组“{0}”的协作人。", "ReviewActivityApplicationService_0",
                            "tdc-oatr-business", group.getString("name")));
                    message.setEntityNumber("oatr_reviewgroup");
                    message.setBizDataId(group.getLong("id"));
                    message.setUserIds(new ArrayList<>(Arrays.asList(userId)));
                    MessageCenterServiceHelper.sendMessage(message);
                }
            }
        }
    }

    // ---- review objects and person scope

    /**
     * True when the person scope filter of an activity has a condition.
     */
    public boolean activityConfigPersonScope(String personScopeFilter) {
        return StringUtils.isNotBlank(personScopeFilter) && !JSON.parseArray(personScopeFilter).isEmpty();
    }

    /**
     * The ids of the admin orgs of the activity's range.
     */
    public List<Long> getActivityAdminorgIds(DynamicObject activity) {
        return activity.getDynamicObjectCollection("adminorgrange").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * The current talent files that meet the conditions of the person scope filter and, when
     * admin orgs are given, belong to one of them.
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String personScopeFilter, List<Long> adminOrgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("datastatus", "=", "1"));
        JSONArray conditions = StringUtils.isBlank(personScopeFilter) ? new JSONArray() : JSON.parseArray(personScopeFilter);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            filters.add(new QFilter(condition.getString("field"), condition.getString("cp"), condition.get("value")));
        }
        if (adminOrgIds != null && !adminOrgIds.isEmpty()) {
            filters.add(new QFilter("adminorg", "in", adminOrgIds));
        }
        return TALENT_FILE_HELPER.query("number,name,person,adminorg", filters.toArray(new QFilter[0]));
    }

    /**
     * Whether the activity has a person scope, and the talent files within it (none without one).
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        String personScopeFilter = activity.getString("perscopefilter_tag");
        if (!activityConfigPersonScope(personScopeFilter)) {
            return Pair.of(false, new DynamicObject[0]);
        }
        return Pair.of(true, listActivityTalentFilesByPersonScope(personScopeFilter, getActivityAdminorgIds(activity)));
    }

    /**
     * New, unsaved review objects of the activity for the talent files, not in a group.
     */
    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, long activityId) {
        List<DynamicObject> reviewObjects = new ArrayList<>(talentFiles.length);
        for (DynamicObject talentFile : talentFiles) {
            DynamicObject reviewObject = REVIEW_OBJECT_HELPER.generateEmptyDynamicObject();
            reviewObject.set("number", talentFile.getString("number"));
            reviewObject.set("name", talentFile.getString("name"));
            reviewObject.set("person", talentFile.getDynamicObject("person"));
            reviewObject.set("talentfile", talentFile);
            reviewObject.set("adminorg", talentFile.getDynamicObject("adminorg"));
            reviewObject.set("user", talentFile.getLong("person.user.id"));
            reviewObject.set("reviewactivity", activityId);
            reviewObject.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            reviewObjects.add(reviewObject);
        }
        return reviewObjects;
    }

    /**
     * Puts the objects into the group of the activity, waiting when the activity waits and in
     * progress otherwise, saves them and recounts the activity's persons.
     */
    public void reviewObjectChangeJoined(List<DynamicObject> reviewObjects, long groupId, String activityStatus, long activityId) {
        String reviewStatus = ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)
                ? ObjectStatusEnum.WAIT_START.getCode() : ObjectStatusEnum.GOING_UNCHECK.getCode();
        for (DynamicObject reviewObject : reviewObjects) {
            reviewObject.set("reviewgroup", groupId);
            reviewObject.set("reviewactivity", activityId);
            reviewObject.set("reviewstatus", reviewStatus);
        }
        ServiceFactory.getService(ReviewObjectService.class).save(reviewObjects);
        updateReviewPersonNumber(activityId);
    }

    /**
     * The activity's reviewpersonnum: its objects that are in a group.
     */
    public void updateReviewPersonNumber(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity != null) {
            activity.set("reviewpersonnum", ServiceFactory.getService(ReviewObjectService.class).listJoinedReviewObjects(activityId).length);
            ACTIVITY_HELPER.save(activity);
        }
    }

    // ---- questionnaires

    /**
     * A new employee questionnaire, waiting for submission, for each object; its evaluator is the
     * object's person.
     */
    public void inviteEmpFillQuestion(DynamicObject[] reviewObjects, long activityId, OperateOption option) {
        List<DynamicObject> questions = new ArrayList<>(reviewObjects.length);
        List<Long> reviewObjIds = Arrays.stream(reviewObjects).map(o -> o.getLong("id")).collect(Collectors.toList());
        for (DynamicObject reviewObject : REVIEW_OBJECT_HELPER.query("person", new QFilter[]{new QFilter("id", "in", reviewObjIds)})) {
            questions.add(newQuestion(EMP_EVAL_HELPER, ReviewQuestionService.EMP_QUESTIONNAIRE_ID, reviewObject.getLong("id"),
                    activityId, reviewObject.getLong("person.id")));
        }
        EMP_EVAL_HELPER.save(questions.toArray(new DynamicObject[0]));
    }

    /**
     * A new superior questionnaire, waiting for submission, for each object and each superior
     * chosen for it.
     */
    public void inviteSuperiorFillQuestion(DynamicObject[] reviewObjects, Map<Long, Set<Long>> superiorMap, long activityId,
                                           OperateOption option) {
        List<DynamicObject> questions = new ArrayList<>();
        for (DynamicObject reviewObject : reviewObjects) {
            long reviewObjId = reviewObject.getLong("id");
            for (Long superiorId : superiorMap.getOrDefault(reviewObjId, new HashSet<>())) {
                questions.add(newQuestion(SUPERIOR_EVAL_HELPER, ReviewQuestionService.SUPERIOR_QUESTIONNAIRE_ID, reviewObjId,
                        activityId, superiorId));
            }
        }
        SUPERIOR_EVAL_HELPER.save(questions.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newQuestion(HRBaseServiceHelper helper, long questionnaireId, long reviewObjId,
                                             long activityId, long evaluatorId) {
        DynamicObject question = helper.generateEmptyDynamicObject();
        question.set("reviewobject", reviewObjId);
        question.set("reviewactivity", activityId);
        question.set("evaluator", evaluatorId);
        question.set("questionnaire", questionnaireId);
        question.set("evalstatus", ReviewQuestionService.WAIT_SUBMIT);
        question.set("createtime", new Date());
        return question;
    }
}
