/*
 * Stops review of review objects. After the stop and review-group permission validators pass, the
 * transaction sets each object's reviewstatus to the STOP_REVIEW code and saves it. After the
 * transaction, the activity's collaboration data is recorded and the objects' questionnaires are
 * terminated. Their online calibration rows in sessions that have not ended are then deleted, and
 * the person counts of the affected sessions are updated.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectStopValidator;

/**
 * 复核对象终止复核
 */
public class ReviewObjectStopOp extends HRDataBaseOp {
    /**
     * Static helper for oatr_reviewobject, shared by all instances; the online-calibration helper
     * below is created per instance.
     */
    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    // 问卷服务
    private ReviewQuestionService reviewQuestionService = ServiceFactory.getService(ReviewQuestionService.class);
    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);
    private HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    private final OnlineCalibrationDomainService onlineCalibrationService = ServiceFactory.getService(OnlineCalibrationDomainService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Appends the activity status, review status and review group to the keys already
        // requested, then writes the list back.
        fieldKeys.addAll(Lists.newArrayList("reviewactivity.activitystatus", "reviewstatus", "reviewgroup"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 终止时候的验证
        e.addValidator(new ReviewObjectStopValidator());
        // 复核组权限验证
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Only the status field changes, and the objects are saved through REVIEWOBJ_HELPER within
        // the same transaction.
        Arrays.stream(dataEntities).forEach(dataEntity -> dataEntity.set("reviewstatus", ObjectStatusEnum.STOP_REVIEW.getCode()));
        REVIEWOBJ_HELPER.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 取第一个复核对象的复核活动
        long activityId = dataEntities[0].getLong("reviewactivity.id");
        ReviewActivityApplicationService activityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
        activityApplicationService.recordCollaborationBusinessData(activityId);

        // Every entity reaching this hook is treated as stopped, so all their ids drive the
        // cleanup below.
        List<Long> successIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 终止复核对象相关的问卷
        reviewQuestionService.terminateQuestionByTerminal(successIds);
        // 删除未结束校准会话中的线上校准数据
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", successIds);
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "!=", CalibrateSessionStatusEnum.END.getCode());

        // Session ids are collected before deleteByFilter runs, while the online calibration rows
        // of these objects still exist, so updateCalibrateSessionPersonNum can still be told which
        // sessions held them.
        List<Long> calibrateIds = getCalibrateIds(activityId, successIds);
        // The two filters combine, so rows in sessions whose status equals the END code are kept.
        ONLINECALIBRATION_HELPER.deleteByFilter(new QFilter[]{reviewObjectQF, calibrateStatusQF});
        // 更新校准会话人数
        sessionApplicationService.updateCalibrateSessionPersonNum(calibrateIds);
    }

    /**
     * 获取线上校准的校准会话信息
     *
     * @param activityId 复核活动ID
     * @param successIds 终止的复核对象ID
     * @return 校准会话ID
     */
    private List<Long> getCalibrateIds(Long activityId, List<Long> successIds) {
        // Returns one session id per online calibration row found, with repeats kept and no filter
        // on session status.
        DynamicObject[] onlineCalibrationsByObj = onlineCalibrationService.getOnlineCalibrationDataByReviewObjIds(activityId, successIds);
        return Arrays.stream(onlineCalibrationsByObj).map(obj -> obj.getLong("calibratesession")).collect(Collectors.toList());
    }
}
