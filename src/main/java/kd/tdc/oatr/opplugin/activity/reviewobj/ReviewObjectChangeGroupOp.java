/*
 * Moves the selected review objects into the review group named by the after_reviewgroup option,
 * within the activity named by the reviewactivity option. Inside the transaction, getGroupToolMap
 * turns the activity's inner tool entries into a map from group id to questionnaire tool ids. The
 * new group's tool set then decides which questionnaires of the moved objects are terminated, and
 * only after that is the new group saved. After the transaction, collaboration business data is
 * recorded for the activity. Both options are parsed as longs, so each must be present and
 * numeric.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeGroupValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

import org.apache.commons.collections4.CollectionUtils;

public class ReviewObjectChangeGroupOp extends HRDataBaseOp {

   private final ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);
   private final ReviewToolQueryService reviewToolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);
   private final ReviewQuestionService reviewQuestionService =  ServiceFactory.getService(ReviewQuestionService.class);

   @Override
   public void onPreparePropertys(PreparePropertysEventArgs e) {
      super.onPreparePropertys(e);
      // reviewgroup is loaded so that the entities reaching beginOperationTransaction carry the
      // field that is overwritten and saved there.
      e.getFieldKeys().add("reviewgroup");
   }

   @Override
   public void onAddValidators(AddValidatorsEventArgs e) {
      super.onAddValidators(e);
      e.addValidator(new ReviewObjectReviewGroupPermValidator());
      e.addValidator(new ReviewObjectChangeGroupValidator());
   }

   @Override
   public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
      super.beginOperationTransaction(beginOperationTransactionArgs);
      String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
      String activityId = this.getOption().getVariableValue("reviewactivity");
      // A missing or non-numeric reviewactivity option throws NumberFormatException here, before
      // any questionnaire is terminated or any group is written.
      DynamicObject reviewActivity =reviewToolQueryService.getReviewToolByActivityId(Long.parseLong(activityId));
      DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");

      DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
      List<Long> reviewObjIds= Arrays.stream(dataEntities).map(obj->obj.getLong("id")).collect(Collectors.toList());
      Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);
      // A group that appears in no inner_reviewgroup list has no map entry, so toolIds is null.
      // The first branch then terminates every questionnaire of the moved objects through
      // terminateQuestion.
      Set<Long> toolIds = groupToolMap.get(Long.parseLong(afterReviewGroup));
      if (CollectionUtils.isEmpty(toolIds)){
         reviewQuestionService.terminateQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business"));
      }else {
         // 新盘点组未配置对应问卷工具时，终止该类问卷
         if (!toolIds.contains(1010L)){
            reviewQuestionService.terminateEmpQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business"));
         }
         // The two checks are independent. Example: a new group mapped to {1010} skips
         // terminateEmpQuestion and, because 1020 is absent, reaches terminateSuperiorQuestion. A
         // group mapped to {1010, 1020} terminates neither, and {1020} terminates only through
         // terminateEmpQuestion.
         if (!toolIds.contains(1020L)){
            reviewQuestionService.terminateSuperiorQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business"));
         }

      }

      // The new group is set only after the terminations above have run. All entities are then
      // persisted in a single reviewObjectService.save call inside the same transaction.
      for (DynamicObject dataEntity : dataEntities) {
         dataEntity.set("reviewgroup", afterReviewGroup);
      }
      reviewObjectService.save(Arrays.asList(dataEntities));
   }

   @Override
   public void endOperationTransaction(EndOperationTransactionArgs e) {
      super.endOperationTransaction(e);
      String activityId = this.getOption().getVariableValue("reviewactivity");
      ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
      reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
   }



   /**
    * Inverts the inner tool entries: each entry holds one questionnaire id and a multi-select list
    * of groups, and the result maps each group id to every questionnaire id linked to it. Example:
    * the entries (tool 1010, groups 5 and 6) and (tool 1020, group 5) give {5: {1010, 1020}, 6:
    * {1010}}. A tool repeated for the same group collapses in the set.
    */
   private static Map<Long, Set<Long>> getGroupToolMap(DynamicObjectCollection innerToolCol) {
      Map<Long, Set<Long>> groupToolMap = Maps.newHashMapWithExpectedSize(innerToolCol.size());
      for (DynamicObject toolEntry : innerToolCol) {
         DynamicObjectCollection groupCol = toolEntry.getDynamicObjectCollection("inner_reviewgroup");
         long questionId = toolEntry.getLong("questionnaire.id");
         for (DynamicObject dynamicObject : groupCol) {
            long groupId = dynamicObject.getLong("fbasedataid_id");
            Set<Long> tools = groupToolMap.get(groupId);
            // Every stored set is created holding one id, so a set found here is never empty. This
            // branch therefore runs only for a group not seen before.
            if (CollectionUtils.isEmpty(tools)) {
               tools = Sets.newHashSetWithExpectedSize(4);
               tools.add(questionId);
               groupToolMap.put(groupId, tools);
            } else {
               tools.add(questionId);
            }
         }
      }
      return groupToolMap;
   }

}
