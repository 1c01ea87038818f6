/*
 * Terminates superior questionnaires with the same flow as the self-questionnaire termination. A
 * validator accepts only rows in evalstatus "A". The transaction then sets evalstatus "C" and a
 * multilingual description from the op_pop_data option on every row. Saving goes through
 * ReviewSuperiorEvalQueryService, while message retraction goes through ReviewEmpEvalQueryService.
 * Both service fields are fetched when the plugin instance is created.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * 终止上级问卷
 *
 */
public class ReviewObjectQuestionTerminalSuperiorOp extends HRDataBaseOp {
    /**
     * Used here only for retractMessage on the superior rows.
     */
    ReviewEmpEvalQueryService empService = ServiceFactory.getService(ReviewEmpEvalQueryService.class);
    ReviewSuperiorEvalQueryService service = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evalstatus");
        e.getFieldKeys().add("terminatedesc");
        // messageid is loaded so the rows passed to retractMessage carry it.
        e.getFieldKeys().add("messageid");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    String evalStatus = dataEntity.getDataEntity().getString("evalstatus");
                    // Compares the evalstatus on the loaded entity. The error text and its
                    // resource key are shared with the self-questionnaire termination.
                    if (!"A".equals(evalStatus)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("问卷状态必须是“待提交”才能终止问卷。", "ReviewObjectQuestionTerminalEmpOp_0",
                                        "tdc-oatr-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        String terminateDesc = this.getOption().getVariableValue("op_pop_data", null);
        // One LocaleString instance is parsed once and set on every row.
        LocaleString localeString = this.getTerminateLocalString(terminateDesc);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("evalstatus", "C");
            dataEntity.set("terminatedesc", localeString);
        }
        service.save(dataEntities);
        // Retraction follows the save, so it is reached only after the new status and description
        // have been written without an exception.
        empService.retractMessage(dataEntities);
    }

    /**
     * 把从前端传过来的map对象转化为本地化对象
     *
     * @param localString 多语言描述的JSON串
     * @return LocaleString
     */
    private LocaleString getTerminateLocalString(String localString) {
        // The op_pop_data JSON must be a flat object of string values, from whose entries
        // LocaleString.fromMap builds the multilingual text.
        Map<String, String> terminateDescMap = JsonUtils.toObject(localString, new TypeReference<Map<String, String>>() {
        });
        return LocaleString.fromMap(terminateDescMap);
    }
}
