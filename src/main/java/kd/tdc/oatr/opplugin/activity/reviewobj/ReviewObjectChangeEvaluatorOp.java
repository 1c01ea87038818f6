/*
 * Replaces the superior evaluators of selected review objects with people chosen in a popup, and
 * ends the review questions tied to evaluators who were removed. The popup result arrives as an
 * option variable that maps each review object id to a list of person ids. Validators for group
 * permission and evaluator change run first. Inside the transaction the evaluator collections are
 * rebuilt, questions are terminated for the removed evaluators and the objects are saved; when the
 * transaction ends, collaboration data is recorded for the activity.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeEvaluatorValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 修改上级评估人操作插件
 *
 */
public class ReviewObjectChangeEvaluatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("supereval");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectChangeEvaluatorValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // Without popup data the operation changes no evaluators and terminates no questions.
        String opData = this.getOption().getVariableValue("op_pop_data", null);
        if (opData != null) {
            DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
            // 获取选择的新评估人员
            String newEvaluatorStr = this.getOption().getVariableValue("op_pop_data", null);
            if (StringUtils.isNotBlank(newEvaluatorStr)) {
                Map<Long, List<Long>> newEvaluatorMap = JsonUtils.toObject(newEvaluatorStr, new TypeReference<Map<Long, List<Long>>>() {
                });
                // 记录需要终止问题的审核对象上级评估关系
                Map<Long, Set<Long>> allOldEvalIds = Maps.newHashMapWithExpectedSize(16);
                for (DynamicObject dataEntity : dataEntities) {
                    long reviewObjectId = dataEntity.getLong("id");
                    // 上级评估人
                    List<Long> superiorPersonIds = newEvaluatorMap.get(reviewObjectId);
                    DynamicObjectCollection superEvalCol = dataEntity.getDynamicObjectCollection("supereval");
                    // Old evaluators are the ones not in the new list, and with no entry for the
                    // object every current evaluator counts as old; for example, current 1, 2 and
                    // 3 with new [2, 4] give old {1, 3} and a rebuilt collection of 2 and 4.
                    Set<Long> oldEvalIds = superEvalCol.stream().map(obj -> obj.getLong("fbasedataid_id")).filter(personId ->
                            // 不在新评估人中的旧评估人，需终止其相关问题
                            superiorPersonIds == null || !superiorPersonIds.contains(personId)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(oldEvalIds)) {
                        allOldEvalIds.put(reviewObjectId, oldEvalIds);
                    }
                    // The collection is rebuilt only when the new list is non-empty, and each new
                    // row carries just the person id in fbasedataid_id.
                    if (!CollectionUtils.isEmpty(superiorPersonIds)) {
                        // 清除原本的上级评估人
                        superEvalCol.clear();
                        // 批量添加选择的新评估人员
                        for (Long personId : superiorPersonIds) {
                            DynamicObject tempDyObj = new DynamicObject(superEvalCol.getDynamicObjectType());
                            tempDyObj.set("fbasedataid_id", personId);
                            superEvalCol.add(tempDyObj);
                        }
                    }
                }
                ReviewQuestionService reviewQuestionService = ServiceFactory.getService(ReviewQuestionService.class);

                // 终止不需要的问题
                reviewQuestionService.terminateQuestionByPerson(allOldEvalIds);
                ServiceFactory.getService(ReviewActivityService.class).save(dataEntities);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The activity id here comes from the reviewactivity option variable, not from activityId
        // as in the import operations.
        String activityId = this.getOption().getVariableValue("reviewactivity");
        // 记录协同业务数据
        ServiceFactory.getService(ReviewActivityApplicationService.class).recordCollaborationBusinessData(Long.parseLong(activityId));
    }

}
