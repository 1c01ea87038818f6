/*
 * Joins review objects into a review group of a review activity. Validators first check
 * review-group permission and the join rules. Inside the transaction, the group and activity ids
 * come from operation option variables and the activity status is looked up. Persons who have quit
 * get a message entry, and the application service then records the join. After the transaction,
 * the activity's review-object admin-org tree is saved again. Both transaction hooks read the same
 * reviewactivity variable, so the caller must set it.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectJoinValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

public class ReviewObjectJoinOp extends HRDataBaseOp {
    private static final Log log = LogFactory.getLog(ReviewObjectJoinOp.class);
    private final ReviewActivityService reviewActivityService = ServiceFactory.getService(ReviewActivityService.class);
    private final ReviewActivityService reviewActService = ServiceFactory.getService(ReviewActivityService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entry fields errormsgentry, errormsgtype and errormsgcontent are loaded so
        // markQuitMsg can read and append message rows, and person supplies person.id.
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("talentfile");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("evaltool");
        e.getFieldKeys().add("evaluationitem");
        e.getFieldKeys().add("errormsgentry");
        e.getFieldKeys().add("errormsgtype");
        e.getFieldKeys().add("errormsgcontent");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("reviewactivity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectJoinValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //参数
        OperateOption option = this.getOption();
        String groupIdStr = option.getVariableValue("reviewgroup");
        // Both option variables must hold decimal long text, because Long.parseLong throws
        // NumberFormatException on null or non-numeric input.
        long groupId = Long.parseLong(groupIdStr);
        String activityIdStr = option.getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        ReviewActivityApplicationService service = ServiceFactory.getService(ReviewActivityApplicationService.class);
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String activityStatus = reviewActivity.getString("activitystatus");
        List<DynamicObject> joinedObjs = Arrays.asList(e.getDataEntities());
        // Quit messages are attached before reviewObjectChangeJoined, so the entities it receives
        // already carry them.
        markQuitMsg(joinedObjs);
        service.reviewObjectChangeJoined(joinedObjs, groupId, activityStatus, activityId);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        // Runs after the transaction and rebuilds the tree for this single activity only.
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));

    }

    /**
     * Adds an objNotPersonScope message entry to each object whose person the query marks as quit.
     * Person ids for the whole batch are resolved in one service call. A person missing from the
     * map or mapped to false gets nothing. An existing objNotPersonScope row is left in place and
     * no second one is added, so repeating the join does not stack duplicates. For example, three
     * objects with one quit person already flagged gain no new rows.
     */
    private static void markQuitMsg(List<DynamicObject> joinedObjs) {
        List<Long> personIds = joinedObjs.stream().map(obj -> obj.getLong("person.id")).collect(Collectors.toList());
        PersonAboutQueryService service = ServiceFactory.getService(PersonAboutQueryService.class);
        Map<Long, Boolean> personIsQuit = service.getPersonInAndQuit(personIds);
        for (DynamicObject joinedObj : joinedObjs) {
            long personId = joinedObj.getLong("person.id");
            Boolean isQuit = personIsQuit.get(personId);
            if (Objects.nonNull(isQuit) && isQuit) {
                DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
                boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                if (!hasErrorInfo) {
                    DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                    msgEntry.set("errormsgtype", "objNotPersonScope");
                    msgEntry.set("errormsgcontent", ResManager.getLocaleString("已离职", "CommUserQuitService_6", "tdc-oatr-mservice"));
                    errorMsgEntry.add(msgEntry);
                }
            }
        }
    }

}
