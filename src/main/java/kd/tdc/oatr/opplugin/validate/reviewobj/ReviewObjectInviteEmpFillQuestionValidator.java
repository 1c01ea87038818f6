/*
 * Checks each selected review object before the employee is invited to fill in a questionnaire. It
 * loads the review activity named by the "reviewactivity" option and builds a map from review
 * group to questionnaire from the activity's inner tool entries. It then fetches each object's
 * latest questionnaire in one batch call before looping. An object that no longer exists gets one
 * error and is skipped. Otherwise each check adds its own error, so one object can collect several
 * messages.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 盘点对象-邀请员工填写员工问卷校验器
 *
 */
public class ReviewObjectInviteEmpFillQuestionValidator extends HRDataBaseValidator implements ReviewObjectOperate {
	
	@Override
	public void validate() {
		super.validate();
		//盘点活动Id
		String activityId = this.getOption().getVariableValue("reviewactivity");
		ReviewToolQueryService toolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);
		// Long.parseLong throws if the option is missing or not numeric, and the activity lookup
		// runs once for the whole batch.
		DynamicObject reviewActivity = toolQueryService.getReviewToolByActivityId(Long.parseLong(activityId));
		//内盘工具分录集合
		DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");
		Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		// Ids are gathered first so the latest-questionnaire lookup is a single query keyed by
		// review object id.
		List<Long> ids = Arrays.stream(extendedDataEntities).map(obj -> obj.getDataEntity().getLong("id"))
				.collect(Collectors.toList());
		ReviewEmpEvalQueryService empEvalQueryService = ServiceFactory.getService(ReviewEmpEvalQueryService.class);
		Map<Long, DynamicObject> reviewObjectLastQuestion = empEvalQueryService.getReviewObjectLastQuestion(ids);
		Map<Long, Boolean> dataExistMap = getDataExistMap(this.getDataEntities());
		for (ExtendedDataEntity extendedData : extendedDataEntities) {
			DynamicObject dataEntity = extendedData.getDataEntity();
			String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
			if (StringUtils.isNotEmpty(dataNoExistMsg)) {
				this.addErrorMessage(extendedData, dataNoExistMsg);
				continue;
			}
			long groupId = dataEntity.getLong("reviewgroup.id");
			Set<Long> toolIds = groupToolMap.get(groupId);
			// A group absent from the map and a group present with an empty set are treated alike,
			// because entries only ever gain the one accepted questionnaire id.
			if (CollectionUtils.isEmpty(toolIds)) {
				//若该组无问卷则加入错误信息
				this.addErrorMessage(extendedData, ResManager.loadKDString("该员工所属的盘点组无可用的员工问卷。",
						"ReviewObjectInviteEmpFillEvalValidator_0", "tdc-oatr-opplugin", new Object[0]));
			}
			long reviewObjectId = dataEntity.getLong("id");
			DynamicObject questionObj = reviewObjectLastQuestion.get(reviewObjectId);
			// Only the most recent questionnaire is checked, and status "A" is treated as still
			// being filled in. An object with no questionnaire record passes this check.
			if (questionObj != null && questionObj.getString("evalstatus").equals("A")) {
				this.addErrorMessage(extendedData, ResManager.loadKDString("该员工正在进行员工问卷填写，请勿重复邀请。",
						"ReviewObjectInviteEmpFillEvalValidator_1", "tdc-oatr-opplugin", new Object[0]));
			}
			// Objects stopped by review or by activity share the terminated message, ended objects
			// get the completed message, and any other status passes.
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
		}
	}
	
	/**
	 * Maps each review group id to the accepted questionnaire ids of the inner tool entries that
	 * list that group. Every group named by any entry gets a key, even when all of its entries are
	 * filtered out, which leaves an empty set. Example: entry A with questionnaire 1010 for groups
	 * {1,2} and entry B with another questionnaire for group {3} gives {1:[1010], 2:[1010], 3:[]}.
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
				//本业务要求只能选员工问卷
				if (questionId == 1010L) {
					tools.add(questionId);
				}
			}
		}
		return groupToolMap;
	}
}
