/*
 * Save operation plug-in for review activity templates. It registers the talent map validator.
 * Inside the save transaction it stamps each record with the current time as contentchangetime,
 * and it sets new records to not enabled.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * @Description：审核活动模板保存操作插件
 */
public class ReviewActivityTplSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Stamped on every save, for new and existing records alike.
            dataEntity.set("contentchangetime", new Date());
            // False for a record that was not loaded from the database, that is, one being created
            // by this save.
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            // 新建的模板默认为未启用
            if (!fromDatabase) {
                // "0" is stored as a string code, not as a boolean.
                dataEntity.set("enable", "0");
            }
        }
    }
}
