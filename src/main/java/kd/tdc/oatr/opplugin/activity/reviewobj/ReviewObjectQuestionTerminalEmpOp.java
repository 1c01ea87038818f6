/*
 * Terminates the reviewed person's own questionnaires. A validator rejects any row whose
 * evalstatus is not "A". Inside the transaction, every row gets evalstatus "C" and a multilingual
 * termination description parsed from the op_pop_data option. The rows are then saved and their
 * messages retracted through ReviewEmpEvalQueryService.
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
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * 复核对象终止本人问卷
 */
public class ReviewObjectQuestionTerminalEmpOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evalstatus");
        e.getFieldKeys().add("terminatedesc");
        // messageid is loaded so the entities passed to retractMessage carry it.
        e.getFieldKeys().add("messageid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Checks the status as loaded on the entity and adds one error per row that is not
                // in status "A".
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    String evalStatus = dataEntity.getDataEntity().getString("evalstatus");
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
        // The description is parsed once, and the same LocaleString is set on every row of the
        // batch.
        LocaleString localeString = this.getTerminateLocalString(terminateDesc);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("evalstatus", "C");
            dataEntity.set("terminatedesc", localeString);
        }
        // Saving comes before retraction, so the status change is written within this transaction
        // before messages are withdrawn.
        ServiceFactory.getService(ReviewEmpEvalQueryService.class).save(dataEntities);
        // 撤回消息
        ServiceFactory.getService(ReviewEmpEvalQueryService.class).retractMessage(dataEntities);

    }

    /**
     * 把从前端传过来的map对象转化为本地化对象
     *
     * @param localString 多语言描述的JSON串
     * @return LocaleString
     */
    private LocaleString getTerminateLocalString(String localString) {
        // The JSON object is read as a flat string-to-string map, and LocaleString.fromMap turns
        // its entries into the multilingual text.
        Map<String, String> terminateDescMap = JsonUtils.toObject(localString, new TypeReference<Map<String, String>>() {
        });
        return LocaleString.fromMap(terminateDescMap);
    }


}
