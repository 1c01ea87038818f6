/*
 * Invites the employees of the selected review objects to fill in the self-evaluation
 * questionnaire. Validators first check group permission and the invite preconditions. The
 * transaction step then passes the entities, the activity id from the reviewactivity option and
 * the operation options to inviteEmpFillQuestion. The end step records collaboration business data
 * for the activity, and the after-transaction step sends the employee questionnaire messages for
 * the same entities.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectInviteEmpFillQuestionValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * <p>邀请员工填写自评</p>
 */
public class ReviewObjectInviteEmpFillEvalOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded onto the entities that the later steps pass to
        // inviteEmpFillQuestion and sendEmpQuestionMessage.
        e.getFieldKeys().add("reviewactivity");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("talentfile");
        e.getFieldKeys().add("user");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("reviewgroup");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectInviteEmpFillQuestionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        // A missing or non-numeric reviewactivity option throws NumberFormatException here, before
        // any invitation is made.
        long activityId = Long.parseLong(activityIdStr);

        ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.inviteEmpFillQuestion(dataEntities, activityId, this.getOption());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String activityId = this.getOption().getVariableValue("reviewactivity");
        ReviewActivityApplicationService reviewActivityApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
        reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        ReviewQuestionService reviewQuestionService = ServiceFactory.getService(ReviewQuestionService.class);
        // Messages go out in the last of the three steps, after the invitations from
        // beginOperationTransaction. They receive the same option object that the invite call was
        // given.
        reviewQuestionService.sendEmpQuestionMessage(e.getDataEntities(), this.getOption());
    }

}
