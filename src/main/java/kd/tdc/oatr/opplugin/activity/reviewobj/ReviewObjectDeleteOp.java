/*
 * Handles deletion of review objects. If the activity's perscopefilter_tag makes
 * activityConfigPersonScope return true, the real delete is cancelled; each object is instead
 * reset to the not-in-group status with its group and process entries cleared, and then saved. On
 * both paths the objects' questionnaires are terminated, their online calibration rows in sessions
 * not yet ended are deleted, and the person counts of the affected sessions are recalculated.
 * After the transaction, the activity's administrative organisation tree is re-saved,
 * collaboration data is recorded and the activity's review person number is updated.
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
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectDeleteValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * <p>删除盘点对象</p>
 */
public class ReviewObjectDeleteOp extends HRDataBaseOp {

    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private ReviewActivityQueryService reviewActivityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private ReviewQuestionService reviewQuestionService =  ServiceFactory.getService(ReviewQuestionService.class);
    private final ReviewActivityService reviewActService = ServiceFactory.getService(ReviewActivityService.class);
    private HRBaseServiceHelper ONLINECALIBRATION_HELPER=new HRBaseServiceHelper("oatr_onlinecalibration");
    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);
    private final OnlineCalibrationDomainService onlineCalibrationService = ServiceFactory.getService(OnlineCalibrationDomainService.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys load the activity id and status, the review status, and every entry
        // collection that the person-scope path clears. Without them, the entities in
        // beginOperationTransaction would not carry these values.
        fieldKeys.addAll(Lists.newArrayList(
                "reviewgroup",
                "reviewactivity.activitystatus",
                "errormsgentry",
                "entryentity_eval",
                "entryentity_dimension",
                "entryentity_mapbefore",
                "entryentity_map",
                "reviewactivity.id",
                "reviewstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The option is written before super.onAddValidators runs, so it is already on the
        // operation options when the base class adds its validators. It holds the three entity
        // numbers as one comma-separated string.
        getOption().setVariableValue("ignorerefentityids", "oatr_employeeeval" +
                "," + "oatr_superioreval"+","+"oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectDeleteValidator());
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Only the first entity's activity is read, so the batch must be non-empty, and every
        // object is treated as belonging to that activity.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");
        boolean isPersonScope = reviewActivityApplicationService.activityConfigPersonScope(filterJson);
        if (isPersonScope) {
            // 取消删除，直接更新
            beginOperationTransactionArgs.setCancelOperation(true);
            Arrays.stream(dataEntities).forEach(dataEntity -> {
                // 将盘点组置空，将盘点对象状态置为未入组，清空盘点过程数据
                dataEntity.set("reviewgroup", null);
                dataEntity.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
                dataEntity.getDynamicObjectCollection("errormsgentry").clear();
                dataEntity.getDynamicObjectCollection("entryentity_eval").clear();
                dataEntity.getDynamicObjectCollection("entryentity_dimension").clear();
                dataEntity.getDynamicObjectCollection("entryentity_mapbefore").clear();
                dataEntity.getDynamicObjectCollection("entryentity_map").clear();
            });
            // The reset entities are written through REVIEWOBJ_HELPER because the delete was
            // cancelled above. This save is what persists the cleared group, status and entries.
            REVIEWOBJ_HELPER.save(dataEntities);
        }
        // This line and everything after it run on both paths, so questionnaire termination and
        // calibration cleanup also happen when the delete was turned into an update.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // 盘点对象删除，终止对应问卷
        reviewQuestionService.terminateQuestionByDelete(objIds);
        // 删除未结束校准会中的在线校准数据
		QFilter reviewObjectQF=new QFilter("reviewobject.id","in", objIds);
		// deleteByFilter combines both filters, so only rows of these objects whose session status
		// differs from END are removed.
		QFilter calibrateStatusQF=new QFilter("calibratesession.calibratestatus","!=", CalibrateSessionStatusEnum.END.getCode());
        // 获取被删除在线校准数据所属的校准会
        List<Long> calibrateIds = getCalibrateIds(activityId, objIds);
		// getCalibrateIds runs before this delete because afterwards the removed rows, and with
		// them their session ids, could no longer be queried.
		ONLINECALIBRATION_HELPER.deleteByFilter(new QFilter[] {reviewObjectQF,calibrateStatusQF});
        // 对校准会人员进行重算
        sessionApplicationService.updateCalibrateSessionPersonNum(calibrateIds);
    }

    /**
     * Reads the online calibration rows of the given objects in the activity and returns each
     * row's calibratesession id. The list has one element per row, so the same session id can
     * appear more than once.
     */
    private List<Long> getCalibrateIds(Long activityId, List<Long> successIds) {
        DynamicObject[] onlineCalibrationsByObj = onlineCalibrationService.getOnlineCalibrationDataByReviewObjIds(activityId, successIds);
        return Arrays.stream(onlineCalibrationsByObj).map(obj -> obj.getLong("calibratesession"))
                .collect(Collectors.toList());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // As in beginOperationTransaction, the activity is taken from the first entity, so all
        // three follow-up calls use that single activity id.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        // 对方案下的已选盘点对象进行重新存储行政组织树
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));

        ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.recordCollaborationBusinessData(activityId);

        // 更新方案上的盘点人数
        this.reviewActivityApplicationService.updateReviewPersonNumber(activityId);
    }
}
