/*
 * Invites superiors to fill in the superior evaluation for selected review objects. The
 * op_pop_data option carries a JSON map keyed by review object id, each key holding a set of ids.
 * In the transaction, only entities whose id is a key are passed with the map to
 * inviteSuperiorFillQuestion. After the transaction, the same selection receives superior
 * questionnaire messages, while the end step records collaboration business data. Without
 * op_pop_data, no one is invited and no message is sent, but collaboration data is still recorded.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectInviteSuperiorFillQuestionValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * <p>邀请上级填写上级评估</p>
 */
public class ReviewObjectInviteSuperiorFillEvalOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewactivity");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("supereval");
        e.getFieldKeys().add("reviewgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectInviteSuperiorFillQuestionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // The null default makes an absent pop-up result skip the whole invitation rather than
        // fail.
        String opPopData = this.getOption().getVariableValue("op_pop_data", null);
        if(opPopData != null) {
            Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData, new TypeReference<Map<Long, Set<Long>>>() { });

            DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
            // 获取选择的盘点对象
            DynamicObject[] reviewObjs = getSelectReviewObjs(dataEntities, superiorMap);
            String activityIdStr = this.getOption().getVariableValue("reviewactivity");
            // A missing or non-numeric reviewactivity option throws NumberFormatException here,
            // after the map was parsed but before any invitation.
            long activityId = Long.parseLong(activityIdStr);
            ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
            reviewActivityApplicationService.inviteSuperiorFillQuestion(reviewObjs, superiorMap, activityId, this.getOption());
        }
    }

    /**
     * Keeps only the entities whose id is a key of the map, in their original order. Example: with
     * entities 101 and 102 and a map holding only key 101, the result is just 101. An empty map
     * gives an empty array.
     */
    private static DynamicObject[] getSelectReviewObjs(DynamicObject[] dataEntities, Map<Long, Set<Long>> superiorMap) {
        return Arrays.stream(dataEntities).filter(obj -> superiorMap.containsKey(obj.getLong("id")))
                .toArray(DynamicObject[]::new);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String activityId = this.getOption().getVariableValue("reviewactivity");
        ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The plugin keeps no state between steps, so the option is read and parsed again here.
        // Because both parses read the same option, the message step selects exactly the objects
        // that were invited.
        String opPopData = this.getOption().getVariableValue("op_pop_data", null);
        if(opPopData != null) {
            Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData, new TypeReference<Map<Long, Set<Long>>>() { });
            DynamicObject[] dataEntities = e.getDataEntities();
            // 获取选择的盘点对象
            DynamicObject[] reviewObjs = getSelectReviewObjs(dataEntities, superiorMap);
            // The activity id is parsed again for the message call; a missing or non-numeric value
            // throws NumberFormatException before any message is sent.
            String activityIdStr = this.getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);
            ReviewQuestionService reviewQuestionService = ServiceFactory.getService(ReviewQuestionService.class);
            // 发送上级问卷消息
            reviewQuestionService.sendSuperiorQuestionMessage(reviewObjs, superiorMap, activityId, this.getOption());
        }
    }
}
