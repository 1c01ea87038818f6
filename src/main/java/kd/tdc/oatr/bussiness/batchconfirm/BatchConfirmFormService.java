package kd.tdc.oatr.bussiness.batchconfirm;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Shared base of the batch-confirm form services. The batch-confirm form first runs an operation
 * with the option onlyvalidate = "true" to list which records pass its validators; that run stops
 * before the transaction.
 */
public abstract class BatchConfirmFormService {

    public void cancelOpBeforeExecuteOperationTransaction(BeforeOperationArgs args, AbstractOperationServicePlugIn plugin) {
        if ("true".equals(plugin.getOption().getVariableValue("onlyvalidate"))) {
            args.setCancel(true);
        }
    }
}
