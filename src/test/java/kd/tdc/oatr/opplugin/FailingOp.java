package kd.tdc.oatr.opplugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * A plug-in whose transaction step fails, for the rollback tests.
 */
public class FailingOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        throw new IllegalStateException("failing on purpose");
    }
}
