/*
 * Creates or reuses review objects for people imported into a review activity, then saves them
 * with their group, status and resignation notes. Imported rows supply each object's number and
 * group number, and these are resolved to the activity's group ids. The imported talent file ids
 * decide which objects are created. Depending on the activity's person scope result, either a new
 * object is generated for every file, or objects in the activity with group id 0 are reused and
 * new ones are generated only for the remaining files. At the end of the transaction, the
 * activity's organisation tree, collaboration data and person count are refreshed.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("ALL")
public class ReviewObjImportSaveOp extends HRDataBaseOp {
    private final static HRBaseServiceHelper REVIEWOBJECT_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("oatr_reviewgroup");

    private final ReviewActivityService reviewActService = ServiceFactory.getService(ReviewActivityService.class);
    private ReviewActivityApplicationService reviewActivityApplicationService =
            ServiceFactory.getService(ReviewActivityApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        OperateOption option = this.getOption();
        String activityId = option.getVariableValue("activityId");
        // The activity status is read first; it later decides which review status every saved
        // object gets.
        DynamicObject activity = REVIEW_ACTIVITY_HELPER.queryOne("activitystatus",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(activityId))});
        String activityStatus = activity.getString("activitystatus");
        String successDataStr = option.getVariableValue("successData");
        // If there are no imported rows, or below no talent files, nothing is created or saved.
        if (HRStringUtils.isEmpty(successDataStr)) {
            return;
        }
        List<JSONObject> successData = SerializationUtils.fromJsonStringToList(successDataStr, JSONObject.class);
        // 审核对象编码 -> 审核组编码
        Map<String, String> num2group = successData.stream().collect(Collectors.toMap(k ->
                        k.getString("number"), v ->
                        v.getJSONObject("reviewgroup").getString("number"),
                (k1, k2) -> k1));
        // 获取审核组number与id的对应关系
        QFilter activityQF = new QFilter("reviewactivity", "=", Long.parseLong(activityId));
        DynamicObject[] groups = groupServiceHelper.query("number,id", new QFilter[]{activityQF});
        // Only groups of this activity are loaded, so a group number resolves to this activity's
        // group id; a duplicate number keeps the first id.
        Map<String, Long> num2id = Arrays.stream(groups).collect(Collectors.toMap(k ->
                        k.getString("number"), v ->
                        v.getLong("id"),
                (k1, k2) -> k1));
        // 人员档案列表
        String talentFilesStr = option.getVariableValue("talentFiles");
        if (HRStringUtils.isEmpty(talentFilesStr)) {
            return;
        }
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(successData.size());
        List<Long> talentFiles = SerializationUtils.fromJsonStringToList(talentFilesStr, Long.class);
        // 活动的人员范围
        Pair<Boolean, DynamicObject[]> talentFileRange = ServiceFactory.getService(ReviewActivityApplicationService.class).listActivityTalentFilesByPersonScope(Long.parseLong(activityId));
        //导入全员或指定人员拆分为已参与和未参与，未参与生成新的审核对象 其余全部为更新
        if (!talentFileRange.getKey() && talentFiles.size() > 0) {
            DynamicObject[] talentFileList = ServiceFactory.getService(TalentFileQueryService.class).listTalentFile(talentFiles);
            dynamicObjects = ServiceFactory.getService(ReviewActivityApplicationService.class).generatorNotJoinedReviewObject(talentFileList, Long.parseLong(activityId));
        } else {
            QFilter activityFilter = new QFilter("reviewactivity.id", "=", Long.parseLong(activityId));
            QFilter talentFileIdFilter = new QFilter("talentfile.id", "in", talentFiles);
            // Group id 0 selects objects of this activity that belong to no group; these are
            // reused instead of generating a second object for the same talent file.
            QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "=", 0L);
            DynamicObject[] notJoinedObj = REVIEWOBJECT_REPOSITORY.query("number,reviewgroup,reviewstatus,person,talentfile.id,errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent",
                    new QFilter[]{activityFilter, talentFileIdFilter, reviewGroupFilter});
            List<Long> notJoinedFileIds = Arrays.stream(notJoinedObj).map(o -> o.getLong("talentfile.id")).collect(Collectors.toList());
            dynamicObjects.addAll(Arrays.asList(notJoinedObj));
            // 不在审核对象内的导入人员档案生成新的导入对象
            List<Long> newReviewObjFiles = Lists.newArrayListWithExpectedSize(talentFiles.size());
            // Example: imported files 11, 12 and 13, with a group-0 object existing only for 12,
            // give one reused object and new objects for 11 and 13.
            for (Long fileId : talentFiles) {
                if (!notJoinedFileIds.contains(fileId)) {
                    newReviewObjFiles.add(fileId);
                }
            }
            DynamicObject[] talentFileList = ServiceFactory.getService(TalentFileQueryService.class).listTalentFile(newReviewObjFiles);
            List<DynamicObject> generateReviewObjs = ServiceFactory.getService(ReviewActivityApplicationService.class).generatorNotJoinedReviewObject(talentFileList, Long.parseLong(activityId));
            dynamicObjects.addAll(generateReviewObjs);
        }
        // 设置审核对象审核组和审核状态
        for (DynamicObject dynamicObject : dynamicObjects) {
            String num = dynamicObject.getString("number");
            // The group is resolved through both maps; a number absent from the imported rows, or
            // a group number that is not in the activity, yields no id.
            dynamicObject.set("reviewgroup", num2id.get(num2group.get(num)));
            // Objects are set to wait to start while the activity has not started; otherwise they
            // go straight to the in-progress unchecked status.
            if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)) {
                dynamicObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
            } else {
                dynamicObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
            }
        }
        //已离职标注
        markQuitMsg(dynamicObjects);
        REVIEWOBJECT_REPOSITORY.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * 已离职标注
     *
     * @param joinedObjs
     */
    private static void markQuitMsg(List<DynamicObject> joinedObjs) {
        List<Long> personIds = joinedObjs.stream().map(obj -> obj.getLong("person.id")).collect(Collectors.toList());
        Map<Long, Boolean> personIsQuit = ServiceFactory.getService(PersonAboutQueryService.class).getPersonInAndQuit(personIds);
        for (DynamicObject joinedObj : joinedObjs) {
            long personId = joinedObj.getLong("person.id");
            Boolean isQuit = personIsQuit.get(personId);
            if (Objects.nonNull(isQuit) && isQuit) {
                DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
                boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                if (hasErrorInfo) {
                    continue;
                }
                DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                msgEntry.set("errormsgtype", "objNotPersonScope");
                msgEntry.set("errormsgcontent", ResManager.getLocaleString("已离职", "CommUserQuitService_6", "tdc-oatr-mservice"));
                errorMsgEntry.add(msgEntry);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs at the end of the operation transaction; all three follow-up calls take the
        // activity id from the same activityId option that was used when saving.
        super.endOperationTransaction(e);
        OperateOption option = this.getOption();
        String activityId = option.getVariableValue("activityId");
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(Long.parseLong(activityId)));
        ReviewActivityApplicationService reviewActivityApplicationService =
                ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));

        this.reviewActivityApplicationService.updateReviewPersonNumber(Long.parseLong(activityId));
    }
}
