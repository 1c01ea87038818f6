/*
 * Completing a review activity runs in three phases. beforeExecuteOperationTransaction hands the
 * step to the batch end form service. beginOperationTransaction marks each activity ended with one
 * shared finish time and saves it, then takes collaborator, tool and review object snapshots
 * through their services. It also ends review objects still in either in-progress status,
 * terminates their questionnaires, saves them and passes the activity ids to the admin org tree
 * service. afterExecuteOperationTransaction runs after the transaction and syncs review results,
 * then updates the review objects' results for the same activity ids.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityEndValidator;

/**
 * @Description 复核活动完成
 */
public class ReviewActivityEndOp extends HRDataBaseOp {

    // 问卷服务
    private final ReviewQuestionService questionService = ServiceFactory
            .getService(ReviewQuestionService.class);

    // 协作人服务
    private final ReviewCollaboratorService reviewCollaboratorService = ServiceFactory
            .getService(ReviewCollaboratorService.class);

    /**
     * Used only in beforeExecuteOperationTransaction.
     */
    private final ReviewActivityBatchEndFormService endFormService = ServiceFactory
            .getService(ReviewActivityBatchEndFormService.class);

    private final ReviewToolService reviewToolService = ServiceFactory
            .getService(ReviewToolService.class);

    private final ReviewObjectSnapshotService reviewObjectSnapshotService = ServiceFactory
            .getService(ReviewObjectSnapshotService.class);

    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private final ReviewActivityApplicationService reviewApplicationService = ServiceFactory
            .getService(ReviewActivityApplicationService.class);

    private final ReviewActivityService reviewActService = ServiceFactory
            .getService(ReviewActivityService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds activitystatus and finishtime, which beginOperationTransaction writes, plus
        // activitytemplate and toolsctlstg, which are then loaded on the entities handed to the
        // snapshot services.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "finishtime", "activitytemplate", "toolsctlstg"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityEndValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Delegates the whole step to the batch end form service, passing the event args and this
        // plugin; the base implementation is not called.
        endFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);

        //1 更新复核活动状态原始表
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        // One timestamp taken before the loop gives every activity in the batch the same
        // finishtime.
        Date currentDate = new Date();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("activitystatus", ActivityStatusEnum.END.getCode());
            dynamicObject.set("finishtime", currentDate);
            ids.add(dynamicObject.getLong("id"));
        });
        // Saved before the snapshot calls, which receive the same entities with END status and
        // finishtime already set.
        SaveServiceHelper.save(dataEntities);

        //2 复杂（协作人，工具，复核对象）信息快照
        reviewCollaboratorService.personInfoSnapshot(dataEntities);
        reviewToolService.evaluationItemSnapshot(dataEntities);
        reviewObjectSnapshotService.personInfoSnapshot(dataEntities);

        //3 更新原始复核信息状态（复核对象状态）
        List<String> reviewStatusList = Lists
                .newArrayList(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode());
        // Only review objects in GOING_UNCHECK or GOING_CHECK that belong to these activities are
        // picked up; review objects in any other status keep it.
        QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // The query reads reviewactivity, adminorg and reviewstatus, but only reviewstatus is
        // changed before the rows are saved back.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER
                .query("reviewactivity,adminorg,reviewstatus", new QFilter[]{reviewStatusQF, activityQF});
        //4 关闭相关问卷
        Arrays.stream(reviewObjs).forEach(
                reviewObj -> reviewObj.set("reviewstatus", ObjectStatusEnum.END.getCode()));
        // Questionnaires are terminated by review object id with a localized reason text, before
        // the changed review objects are saved; when no review object matched, an empty list is
        // passed.
        List<Long> reviewObjIds = Arrays.stream(reviewObjs)
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        questionService.terminateQuestion(reviewObjIds, ResManager.loadKDString("基于完成盘点执行问卷终止", "ReviewQuestionService_4",
                "tdc-oatr-business", new Object[0]));
        REVIEWOBJECTHELPER.save(reviewObjs);
        // Runs after the review objects are saved and takes the activity ids, not the review
        // object ids.
        reviewActService.saveReviewObjAdminorgTree(ids);

    }

    /**
     * 完成以后-同步复核结果；更新复核对象复核结果
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The base handler runs first; the sync and the result update then get the same id list,
        // sync first.
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        List<Long> activityIdList = Arrays.stream(entities)
                .map(HRDyObjectPropUtil::getId)
                .collect(Collectors.toList());

        // 同步复核结果
        reviewApplicationService.syncReviewResult(activityIdList);
        // 更新复核结果
        reviewApplicationService.updateReviewObjReviewResult(activityIdList);
    }
}
