/*
 * Allows starting a review plan only when its planstatus equals the waiting-to-start code. Any
 * other value, including a missing one, adds a fatal error to that row.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

public class ReviewPlanStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The message is loaded for every row, even one that passes.
            String errorMsg = ResManager.loadKDString("仅可启动状态为“待启动”的盘点计划。",
                    "ReviewPlanStartValidator_0", "tdc-oatr-opplugin",
                    new Object[0]);
            String planStatus = dataEntity.getString("planstatus");
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.WAIT_START.getCode())){
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
