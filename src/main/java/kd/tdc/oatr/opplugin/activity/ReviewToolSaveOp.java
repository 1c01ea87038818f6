/*
 * Runs the base after-transaction handling, then turns off the operation result's message display,
 * so no success notice is shown after a tool configuration save.
 */
package kd.tdc.oatr.opplugin.activity;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description  复盘工具配置OP
 */
public class ReviewToolSaveOp extends HRDataBaseOp {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 不需要提示保存成功的提示
        this.getOperationResult().setShowMessage(false);
    }
}
