/*
 * Validates deletion of calibration sessions with two independent checks per entity, each adding a
 * fatal error. When the operation variable collaboration_flag is "1", the current user must be
 * among the organizers' ids; otherwise that check is skipped. Separately, calibratestatus must
 * equal CalibrateSessionStatusEnum.WAIT_START's code. A session failing both checks receives both
 * messages.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * <p>
 * 校准会-删除校验
 * </p>
 */
public class CalibrateDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        OperateOption option = getOption();
        // The flag belongs to the operation rather than to any entity, so it is read once before
        // the loop.
        String collaborationFlag = option.getVariableValue("collaboration_flag");
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 组织者校验
            DynamicObjectCollection organizerColl = dataEntity.getDynamicObjectCollection("organizers");
            Set<Long> organizers = organizerColl.stream().map(organizer -> organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Example: with flag "1", organizers {101, 102} and current user 103, the error is
            // added; when the flag is anything other than "1", organizers are not checked.
            if (HRStringUtils.equals(collaborationFlag, "1") && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理员及校准会组织者可操作删除。", "CalibrateDeleteValidator_1", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            // 状态校验
            String calibrateStatus = dataEntity.getString("calibratestatus");
            if (!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
                String errorMsg = ResManager.loadKDString("仅可删除状态为“待启动”的校准会。", "CalibrateDeleteValidator_0", "tdc-oatr-opplugin");

                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });

    }
}
