/*
 * Submits reviewed employees' questionnaires. A validator checks each questionnaire: when question
 * three's answer is "3", its companion text must be filled in. A questionnaire already stored must
 * also still have status A in the database. Inside the transaction, the current user is written as
 * the modifier of every questionnaire that passed.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 被考核人问卷操作插件
 */
public class ReviewEmpQuestionOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // evalstatus is loaded with the entity, although the status check reads the stored value
        // through the query service.
        e.getFieldKeys().add("evalstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // One validator runs both checks per entity, so a single questionnaire can collect two
        // error messages.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String titleThree = dataEntity.getString("titlethree");
                    // Answer "3" requires the companion text; StringUtils.isBlank treats null,
                    // empty and whitespace-only text as missing.
                    if ("3".equals(titleThree)) {
                        String other = dataEntity.getString("titlethreeother");
                        if (StringUtils.isBlank(other)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("请按要求填写“3、期望发展路线”。",
                                            "ReviewEmpQuestionOp_1",
                                            "tdc-oatr-opplugin"));
                        }
                    }

                    // Only rows loaded from the database are checked, so a new questionnaire skips
                    // the status check; the stored status is compared, not the in-memory one.
                    if (dataEntity.getDataEntityState().getFromDatabase()) {
                        DynamicObject dbDataEntity = ServiceFactory.getService(
                                        ReviewEmpEvalQueryService.class)
                                .getQuestionById(dataEntity.getLong("id"));

                        String evalStatus = dbDataEntity.getString("evalstatus");
                        // Any value other than A, including null, adds the "only pending
                        // questionnaires" error.
                        if (!"A".equals(evalStatus)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("仅可提交状态为“待提交”的问卷。",
                                            "ReviewEmpQuestionOp_0",
                                            "tdc-oatr-opplugin"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Runs for each entity that reached the transaction after validation.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }
}
