/*
 * Checks each review object being added to the review activity named by the "reviewactivity"
 * option variable, and adds errors to rows that cannot join. Rows are loaded in one batch, then
 * each row is checked for an existing join or group, its talent file data status, the activity's
 * person scope and whether the activity is running. Every row that fails a check goes into a
 * shared set. certValidate then sends the person ids of the remaining rows for licence
 * verification. The returned state decides whether those rows also get fatal errors.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述:加入盘点组
 */
public class ReviewObjectJoinValidator extends HRDataBaseValidator {

    /**
     * Held statically, so every validator instance shares these lookups. The query and application
     * services supply the activity, its admin org ids and its person scope.
     */
    private static final ReviewObjectService objectService = ServiceFactory.getService(ReviewObjectService.class);
    private static final ReviewActivityQueryService activityService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private static final  ReviewActivityApplicationService activityAppService =ServiceFactory.getService(ReviewActivityApplicationService.class);
    @Override
    public void validate() {
        super.validate();
        // Collects the ids of all rows so that the review objects are fetched in one batch rather
        // than with one query per row.
        List<Long> objIds = Arrays.stream(getDataEntities()).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        ReviewObjectService service = ServiceFactory.getService(ReviewObjectService.class);
        DynamicObject[] reviewObjects = service.listReviewObject(objIds);
        // Maps each object id to its reviewgroup reference, which may be null. A mutable HashMap
        // is filled here because Collectors.toMap would throw on a null value. A duplicate id
        // keeps the later entry.
        Map<Long, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjects).collect(HashMap::new, (m, obj) -> {
            m.put(obj.getLong("id"), obj.getDynamicObject("reviewgroup"));
        }, HashMap::putAll);
        String activityIdStr = getOption().getVariableValue("reviewactivity");
        // Long.parseLong throws if the variable is absent or not numeric, which aborts the whole
        // validation before any row is checked.
        long activityId = Long.parseLong(activityIdStr);
        // These are the objects that already belong to this activity. They are kept as a set of
        // ids for the membership test in the loop.
        DynamicObject[] reviewObjArr = objectService.listJoinedReviewObjects(activityId);

        Set<Long> joinedReviewObjs = Arrays.stream(reviewObjArr).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);

        List<Long> orgIds = activityAppService.getActivityAdminorgIds(reviewActivity);
        // The activity's person scope tag and admin org ids produce the talent files a joining
        // object must belong to.
        DynamicObject[] talentFilesByPersonScope = activityAppService.listActivityTalentFilesByPersonScope(reviewActivity.getString("perscopefilter_tag"),orgIds);

        Set<Long> personScopeTalentFileIds = Arrays.stream(talentFilesByPersonScope).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        //已有业务的数据行
        Set<ExtendedDataEntity> haveBusinessDataSet= new HashSet<>();

        // Checks run independently, so one row can collect several messages. It is still added to
        // the set only once.
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String name = dataEntity.getString("name");
            long objId = dataEntity.getLong("id");
            DynamicObject joinedGroup = reviewObjectMap.get(objId);
            // A row fails if the activity already lists it or if it already has a group. An object
            // joined to the activity with no group gets the message with an empty group name.
            if (joinedReviewObjs.contains(objId) || joinedGroup != null) {
                String groupName = joinedGroup == null ? "" : joinedGroup.getString("name");
                addErrorMessage(extendedData, String.format(ResManager.loadKDString("%1$s已加入盘点组：%2$s。", "ReviewObjectJoinValidator_0", "tdc-oatr-opplugin", new Object[0]), name, groupName));
                haveBusinessDataSet.add(extendedData);
            }

            // Only a data status of "1" passes. Because of the else-if, the scope check runs only
            // for such rows, so a row gets at most one of these two messages.
            if (!StringUtils.equals(dataEntity.getString("talentfile.datastatus"), "1")) {
                addErrorMessage(extendedData, MessageFormat.format(ResManager.loadKDString("{0}的人事事务发生变化，请至【盘点人员范围配置】中点击“获取范围下人员”，更新人员信息。", "ReviewObjectJoinValidator_3", "tdc-oatr-opplugin", new Object[0]), name));
                haveBusinessDataSet.add(extendedData);
            } else if (!personScopeTalentFileIds.contains(dataEntity.getLong("talentfile.id"))) {
                addErrorMessage(extendedData, String.format(ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。", "ReviewObjectJoinValidator_2", "tdc-oatr-opplugin", new Object[0]), name));
                haveBusinessDataSet.add(extendedData);
            }

            // The activity state is the same for every row, so when it is not running, each row
            // gets this message.
            if (!reviewActivityIng) {
                addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。", "ReviewObjectJoinValidator_1", "tdc-oatr-opplugin", new Object[0]));
                haveBusinessDataSet.add(extendedData);
            }
        }
        //认证挂接
        //剩下的人员再进行认证校验
        certValidate(getDataEntities(),haveBusinessDataSet);
    }

    /**
     * 认证校验
     */
    private void certValidate(ExtendedDataEntity[] extendedDataEntities,Set<ExtendedDataEntity> haveBusinessDataSet){
        // An empty or null row array needs no licence call.
        if (null==extendedDataEntities||extendedDataEntities.length==0){
            return;
        }

        // The persons of the rows that passed every check are sent for licence verification.
        List<ExtendedDataEntity> passedDataEntities = Arrays.stream(extendedDataEntities)
                .filter(extendedDataEntity -> !haveBusinessDataSet.contains(extendedDataEntity)).collect(Collectors.toList());
        // One person id per passed row, in row order. A person who appears on several rows is
        // listed more than once.
        List<Long> personIdList = passedDataEntities.stream().map(
                        extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person_id"))
                .collect(Collectors.toList());

        // When every row already failed a check, verification is skipped.
        if (CollectionUtils.isEmpty(personIdList)){
            return;
        }

        String applicationNumber = "32J2T2KEXE6T";
        // The result map is read through its STATE, DATA, NEXISTID and EXCEPTID keys.
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByPersonId(applicationNumber, "oatr_reviewobject", personIdList);

        Object state = certResultMap.get("STATE");
        // NORMAL adds no errors. Any state other than NORMAL, FORBID or FAIL also falls through
        // without errors.
        if ("NORMAL".equals(state)) {
            return;
        }
        if ("FORBID".equals(state)) {
            // 终止校验
            Map<String, Object> data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("DATA")), Map.class);
            // DATA is round-tripped through JSON to get a plain Map. A missing message becomes an
            // empty string.
            String message = data.get("message") == null ? "" : data.get("message").toString();
            // Every row sent for verification belongs to a refused person and gets the error.
            passedDataEntities.forEach((extendedDataEntity) -> {
                // Every row that was sent for verification is refused with the same fatal message.
                addFatalErrorMessage(extendedDataEntity,message);
            });

            return;

        } else if ("FAIL".equals(state)) {
            // Groups the rows by person id so that each failed id reaches all of that person's
            // rows.
            Map<Long, List<ExtendedDataEntity>> personMappingMap = passedDataEntities.stream().collect(Collectors.groupingBy(
                    extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person_id")));
            // 获取服务异常和无法校验的数据提示信息
            List<Object> nExistIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
            // Ids that could not be found and ids that raised service exceptions are merged into
            // one list. Either list may be absent or empty.
            List<Object> exceptIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
            List<Object> allFailList = Lists.newArrayList();
            if(!CollectionUtils.isEmpty(nExistIdList)){
                allFailList.addAll(nExistIdList);
            }
            if(!CollectionUtils.isEmpty(exceptIdList)){
                allFailList.addAll(exceptIdList);
            }
            // A FAIL result that names no ids adds no errors.
            if (CollectionUtils.isEmpty(allFailList)){
                return;
            }

            allFailList.forEach(failId -> {

                // The grouping keys are Long values, so an entry of any other type could not match
                // and is skipped.
                if(!(failId instanceof Long)){
                    return;
                }
                // Every row of the person gets the error.
                personMappingMap.get(failId).forEach(extendedDataEntity -> {
                DynamicObject person = extendedDataEntity.getDataEntity().getDynamicObject("person");
                // Rows without a person reference get no message, because the message needs the
                // person's name.
                if( null==person){
                    return;
                }
                // The person's name is passed as the format argument that fills the placeholder in
                // the localized text.
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "ReviewObjectJoinValidator_4", "tdc-oatr-opplugin", person.getString("name")));
                });
            });

        }
    }
}
