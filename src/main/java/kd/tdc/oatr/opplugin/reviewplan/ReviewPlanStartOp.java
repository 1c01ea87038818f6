/*
 * Start operation plug-in for review plans. It loads planstatus and adds the start validator. It
 * hands the pre-transaction step to a batch start form service. Inside the transaction it sets
 * each plan's status to the GOING code and saves the plans. The service is fetched once per
 * plug-in instance from ServiceFactory and receives both the event and this plug-in.
 */
package kd.tdc.oatr.opplugin.reviewplan;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanStartValidator;

/**
 * @Description：审核计划开启操作插件
 */
public class ReviewPlanStartOp extends HRDataBaseOp {

    /**
     * Obtained when the plug-in object is constructed, so each event on this instance uses the
     * same service object.
     */
    private ReviewPlanBatchStartFormService startFormService = ServiceFactory.getService(ReviewPlanBatchStartFormService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanStartValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Delegated to the start form service together with this plug-in instance.
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Runs after the base transaction step, on the entities the operation passed in.
        Arrays.stream(dataEntities).forEach(dynamicObject -> dynamicObject.set("planstatus", PlanStatusEnum.GOING.getCode()));
        // The status is set on all entities first, then all of them are saved in one call within
        // the operation transaction.
        SaveServiceHelper.save(dataEntities);
    }
}
