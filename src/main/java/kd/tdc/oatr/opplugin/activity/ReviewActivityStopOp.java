/*
 * Stops review activities and carries the stop over to their review objects and questions. The
 * field keys added in onPreparePropertys load the status this operation writes. A stop validator
 * is registered, and pre-transaction handling goes to the batch stop form service. Inside the
 * transaction each activity is marked stopped and saved before any snapshot is taken. Review
 * objects of those activities still pending or in progress are then moved to activity-stopped,
 * their questions are terminated, and the activity org tree data is rebuilt from the same activity
 * ids.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStopFormService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStopValidator;

/**
 * @Description 复盘活动终止Op
 */
public class ReviewActivityStopOp extends HRDataBaseOp {

	/** 复盘活动相关的服务 */
	private final ReviewCollaboratorService reviewCollaboratorService = ServiceFactory.getService(ReviewCollaboratorService.class);
	/**
	 * Used inside the transaction to terminate the questions of the review objects this stop moves
	 * to activity-stopped.
	 */
	private final ReviewQuestionService questionService = ServiceFactory.getService(ReviewQuestionService.class);
	/**
	 * Receives the whole pre-transaction step, called with the event args and this plugin
	 * instance.
	 */
	private ReviewActivityBatchStopFormService stopFormService = ServiceFactory.getService(ReviewActivityBatchStopFormService.class);
	/** 复盘工具相关的服务 */
	private final ReviewToolService reviewToolService = ServiceFactory.getService(ReviewToolService.class);
	/** 复盘对象相关的服务 */
	private final ReviewObjectSnapshotService reviewObjectSnapshotService = ServiceFactory.getService(ReviewObjectSnapshotService.class);
	/** 复盘对象表 */
	private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");
	/**
	 * Called last in the transaction, with the ids of the stopped activities, to rebuild their org
	 * tree redundancy.
	 */
	private final ReviewActivityService reviewActService = ServiceFactory.getService(ReviewActivityService.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The added keys join the properties loaded for the operation, so activitystatus can be
		// set and saved on each data entity in the transaction.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(Lists.newArrayList(
				"activitystatus",
				"activitytemplate",
				"toolsctlstg"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// 添加复盘活动终止校验器校验
		e.addValidator(new ReviewActivityStopValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// All pre-transaction work is delegated, with no local handling before or after the call.
		stopFormService.cancelOpBeforeExecuteOperationTransaction(e,this);
	}
	/**
	 * 执行前,把数据状态更新为终止
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		super.beginOperationTransaction(beginOperationTransactionArgs);
		DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
		// 先更新状态再保存人员快照
		List<Long> ids = Lists.newArrayListWithExpectedSize(16);
		// 更新复盘活动状态为STOP
		Arrays.stream(dataEntities).forEach(dynamicObject -> {
			// The new status is set in memory and persisted by the save below, before the three
			// snapshot services receive the same array.
			dynamicObject.set("activitystatus", ActivityStatusEnum.STOP.getCode());
			// The collected ids drive both the review object filter and the final org tree update.
			ids.add(dynamicObject.getLong("id"));
		});
		// 覆盖复盘活动为最新状态
		SaveServiceHelper.save(dataEntities);

		// 保存复盘活动信息快照
		reviewCollaboratorService.personInfoSnapshot(dataEntities);
		reviewToolService.evaluationItemSnapshot(dataEntities);
		reviewObjectSnapshotService.personInfoSnapshot(dataEntities);
		/**
		 * 计算出需要更新的复盘对象.
		 * 未查看、检视中和待启动的复盘对象,都要更新为活动终止.
		 */
		List<String> reviewStatusList = Lists.newArrayList(
				ObjectStatusEnum.GOING_UNCHECK.getCode(),
				ObjectStatusEnum.GOING_CHECK.getCode(),
				ObjectStatusEnum.WAIT_START.getCode());
		// Only objects in these three statuses match, so review objects in any other status keep
		// their current status.
		QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
		QFilter activityQF = new QFilter("reviewactivity", "in", ids);
		// Only reviewactivity, adminorg and reviewstatus are loaded, and only reviewstatus is
		// changed before the objects are saved again.
		DynamicObject[] reviewObjs = REVIEWOBJECTHELPER.query("reviewactivity,adminorg,reviewstatus", new QFilter[]{reviewStatusQF,activityQF});

		Arrays.stream(reviewObjs).forEach(reviewObj -> {
			reviewObj.set("reviewstatus", ObjectStatusEnum.ACTIVITY_STOP.getCode());
		});
		/** 终止这些复盘对象相关的问题 */
		List<Long> reviewObjIds = Arrays.stream(reviewObjs).
				map(obj -> obj.getLong("id")).
				collect(Collectors.toList());
		// Questions are terminated from the matched object ids before the objects themselves are
		// saved; with no matches the list is empty.
		questionService.terminateQuestionByTerminal(reviewObjIds);
		// 更新复盘对象状态为ACTIVITY_STOP
		REVIEWOBJECTHELPER.save(reviewObjs);

		// 关闭活动后，更新复盘活动组织树的冗余数据
		reviewActService.saveReviewObjAdminorgTree(ids);
	}
}
