/*
 * Checks each selected review object before its superiors are invited to fill in a questionnaire,
 * and trims the superior selection that the popup passes in. It runs only when the operation
 * option carries "pop_submit". The selection arrives as JSON in "op_pop_data" and maps a review
 * object id to the chosen evaluator ids. For each object it checks existence, whether the group
 * has a questionnaire, superiors already filling in, review status, and whether any superior
 * evaluator is set, and each check adds its own error. The selection sets are edited in place
 * during the checks. The whole map is then written back to "op_pop_data", so later steps of the
 * operation see the selection without evaluators who are still filling in.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 盘点对象-邀请上级填写上级问卷校验器
 *
 */
public class ReviewObjectInviteSuperiorFillQuestionValidator extends HRDataBaseValidator implements ReviewObjectOperate {
    
    /**
     * Both services are looked up once when the validator is constructed and are reused by every
     * validate call.
     */
    ReviewToolQueryService toolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);
    
    ReviewSuperiorEvalQueryService superiorEvalQueryService =
            ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
    
    /**
     * Same grouping as the employee variant, but only questionnaire id 1020 is kept. Every group
     * in any inner entry still gets a key, possibly with an empty set, so a group whose entries
     * all use other questionnaires fails the check in validate.
     */
    private static Map<Long, Set<Long>> getGroupToolMap(DynamicObjectCollection innerToolCol) {
        Map<Long, Set<Long>> groupToolMap = Maps.newHashMapWithExpectedSize(innerToolCol.size());
        for (DynamicObject toolEntry : innerToolCol) {
            DynamicObjectCollection groupCol = toolEntry.getDynamicObjectCollection("inner_reviewgroup");
            long questionId = toolEntry.getLong("questionnaire.id");
            for (DynamicObject dynamicObject : groupCol) {
                long groupId = dynamicObject.getLong("fbasedataid_id");
                Set<Long> tools = groupToolMap.get(groupId);
                if (CollectionUtils.isEmpty(tools)) {
                    tools = Sets.newHashSetWithExpectedSize(4);
                    groupToolMap.put(groupId, tools);
                }
                //只选择上级评价
                if (questionId == 1020L) {
                    tools.add(questionId);
                }
            }
        }
        return groupToolMap;
    }
    
    @Override
    public void validate() {
        super.validate();
        OperateOption option = this.getOption();
        // Without this flag none of the checks run and op_pop_data is left untouched.
        if (!option.containsVariable("pop_submit")) {
            return;
        }
        //盘点活动Id
        String activityId = this.getOption().getVariableValue("reviewactivity");
        DynamicObject reviewActivity = toolQueryService.getReviewToolByActivityId(Long.parseLong(activityId));
        //内盘工具分录集合
        DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");
        Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        List<Long> ids = Arrays.stream(extendedDataEntities).map(obj -> obj.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Unlike the employee variant, each object maps to a set of latest questionnaire records,
        // one for each superior evaluator.
        Map<Long, Set<DynamicObject>> reviewObjectLastQuestion = superiorEvalQueryService.getReviewObjectLastQuestion(ids);
        Map<Long, Boolean> dataExistMap = getDataExistMap(this.getDataEntities());
        String opPopData = this.getOption().getVariableValue("op_pop_data", null);
        //弹窗传入的上级评价人集合
        Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData, new TypeReference<Map<Long, Set<Long>>>() {});
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            long groupId = dataEntity.getLong("reviewgroup.id");
            Set<Long> toolIds = groupToolMap.get(groupId);
            if (CollectionUtils.isEmpty(toolIds)) {
                //若该组无问卷则加入错误信息
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工所属的盘点组无可用的上级问卷。",
                        "ReviewObjectInviteEmpFillEvalValidator_5", "tdc-oatr-opplugin", new Object[0]));
            }
            // This runs for every existing object whatever the earlier checks found, so the popup
            // selection is trimmed even when another check adds an error.
            superiorQuestionValidate(reviewObjectLastQuestion, superiorMap, extendedData, dataEntity);
            String reviewStatus = dataEntity.getString("reviewstatus");
            if (ObjectStatusEnum.STOP_REVIEW.getCode().equals(reviewStatus)
                    || ObjectStatusEnum.ACTIVITY_STOP.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已终止。",
                        "ReviewObjectInviteEmpFillEvalValidator_2", "tdc-oatr-opplugin", new Object[0]));
            }
            if (ObjectStatusEnum.END.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已完成。",
                        "ReviewObjectInviteEmpFillEvalValidator_3", "tdc-oatr-opplugin", new Object[0]));
            }
            // This checks the evaluators saved on the object, not the popup selection, so an
            // object can pass here while its popup set is empty.
            DynamicObjectCollection superiors = dataEntity.getDynamicObjectCollection("supereval");
            if (CollectionUtils.isEmpty(superiors)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("选中数据无上级评价人，可通过【修改评价人】操作进行数据修改。",
                        "ReviewObjectInviteEmpFillEvalValidator_4", "tdc-oatr-opplugin", new Object[0]));
            }
            
        }
        //已移除正在填写问卷的上级，将修改后的数据set到option中
        this.getOption().setVariableValue("op_pop_data", JsonUtils.toString(superiorMap));
    }
    
    /**
     * Removes from one object's popup selection every evaluator whose latest superior
     * questionnaire is still in status "A". It adds an error only when that leaves nothing to
     * invite. Example: selection {5, 7} with evaluator 5 still filling in leaves {7} and no error,
     * while selection {5} alone becomes empty and the error lists the names of all in-progress
     * evaluators. Objects with no selection or no in-progress record are left unchanged.
     */
    private void superiorQuestionValidate(Map<Long, Set<DynamicObject>> reviewObjectLastQuestion,
                                          Map<Long, Set<Long>> superiorMap,
                                          ExtendedDataEntity extendedData, DynamicObject dataEntity) {
        long reviewObjectId = dataEntity.getLong("id");
        Set<DynamicObject> questionObjs = reviewObjectLastQuestion.get(reviewObjectId);
        if (CollectionUtils.isNotEmpty(questionObjs)) {
            List<DynamicObject> waitSubmitObjs = questionObjs.stream()
                    .filter(obj -> "A".equals(obj.getString("evalstatus"))).collect(Collectors.toList());
            //存在上级待提交的数据
            if (CollectionUtils.isNotEmpty(waitSubmitObjs)) {
                List<Long> waitSubmitEvaluatorIds = waitSubmitObjs.stream()
                        .map(obj -> obj.getLong("evaluator.id"))
                        .collect(Collectors.toList());
                Set<Long> selectSuperiorEvaluatorIds = superiorMap.get(reviewObjectId);
                if (CollectionUtils.isNotEmpty(selectSuperiorEvaluatorIds)) {
                    // Removal edits the set held in superiorMap, which validate later serializes
                    // back into the option.
                    waitSubmitEvaluatorIds.forEach(selectSuperiorEvaluatorIds::remove);
                    if (CollectionUtils.isEmpty(selectSuperiorEvaluatorIds)) {
                        // The names come from every in-progress record, not only from those that
                        // were in the selection.
                        String superiorNames = waitSubmitObjs.stream().map(obj -> obj.getString("evaluator.name"))
                                .collect(Collectors.joining("、"));
                        this.addErrorMessage(extendedData, String.format(ResManager.loadKDString(
                                "上级%s正在进行上级评价问卷填写，请勿重复邀请。",
                                "ReviewObjectInviteSuperiorFillQuestionValidator_1",
                                "tdc-oatr-opplugin", new Object[0]), superiorNames));
                    }
                }
            }
        }
    }
}
