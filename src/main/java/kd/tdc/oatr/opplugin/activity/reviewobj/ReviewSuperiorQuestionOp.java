/*
 * Validates superior questionnaires that are saved while pending and stamps them with the
 * modifier. The validator requires an answer in titlefiveother when titlefive is "3". For rows
 * already stored, it also rechecks the status held in the database. The transaction hook then sets
 * modifier to the current user on every row.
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
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 待提交上级问卷保存
 */
public class ReviewSuperiorQuestionOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evalstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // Option "3" requires a non-blank titlefiveother; StringUtils.isBlank treats
                    // null, empty and whitespace-only text as blank, so "  " fails.
                    String titleFive = dataEntity.getString("titlefive");
                    if ("3".equals(titleFive)) {
                        String other = dataEntity.getString("titlefiveother");

                        if (StringUtils.isBlank(other)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("请按要求填写“5、适合发展路线”。",
                                            "ReviewSuperiorQuestionOp_0", "tdc-oatr-opplugin"));
                        }
                    }
                    // Only rows loaded from the database are rechecked; new rows skip the status
                    // check.
                    boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
                    if (fromDatabase) {
                        ReviewSuperiorEvalQueryService service = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
                        // The status is read from a fresh query by id rather than from the
                        // submitted entity, so the check uses the stored value even if the
                        // incoming entity's evalstatus differs.
                        DynamicObject dbDataEntity = service.getQuestionById(dataEntity.getLong("id"));
                        String evalStatus = dbDataEntity.getString("evalstatus");
                        // Both errors can be added to the same row. For example, a stored row not
                        // in "A" with titlefive "3" and a blank other-text gets two messages.
                        if (!"A".equals(evalStatus)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("仅可提交状态为“待提交”的问卷。",
                                            "ReviewEmpQuestionOp_0", "tdc-oatr-opplugin"));
                        }
                    }

                }
            }
        });
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Every row in the batch, new or stored, gets the current request user's id as
            // modifier.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
