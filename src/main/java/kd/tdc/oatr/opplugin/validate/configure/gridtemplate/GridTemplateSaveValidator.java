/*
 * Checks grid templates before they are saved. For each template, the JSON in the gridconfig_tag
 * field is parsed into a GridConfigInfo. Its grid blocks are then checked for empty names and for
 * names or descriptions that are too long. Both checks run on every template, and every failure is
 * added as an ordinary (non-fatal) error message against that template.
 */
package kd.tdc.oatr.opplugin.validate.configure.gridtemplate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

public class GridTemplateSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject gridTemplateDy = dataEntity.getDataEntity();
            String gridConfigData = gridTemplateDy.getString("gridconfig_tag");
            // The same parsed object is passed to both checks, so the JSON is read only once per
            // template.
            GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridConfigData, GridConfigInfo.class);

            // 校验格子名称不为空
            validateGridNameIsEmpty(dataEntity, gridConfigInfo);

            // 校验格子名称、描述字段长度
            validateIsOverLength(dataEntity, gridConfigInfo);
        }
    }

    /**
     * 校验格子名称不为空
     */
    private void validateGridNameIsEmpty(ExtendedDataEntity dataEntity, GridConfigInfo gridConfigInfo) {
        List<GridBlockInfo> gridBlocks = gridConfigInfo.getGridBlocks();
        // anyMatch stops at the first block with an empty name. A template therefore gets at most
        // one empty-name message, however many blocks lack a name.
        boolean isExistsEmptyName = gridBlocks.stream().anyMatch(gridBlockInfo -> HRStringUtils.isEmpty(gridBlockInfo.getName().getText()));
        if (isExistsEmptyName) {
            String errorMsg = ResManager.loadKDString("请填写“宫格名称”。",
                    "GridTemplateSaveValidator_0", "tdc-oatr-opplugin");
            addErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 校验格子名称、描述字段长度
     */
    private void validateIsOverLength(ExtendedDataEntity dataEntity, GridConfigInfo gridConfigInfo) {
        List<GridBlockInfo> gridBlocks = gridConfigInfo.getGridBlocks();
        // Each block is checked on its own. A block with both a name and a description that are
        // too long adds two messages.
        for (GridBlockInfo gridBlock : gridBlocks) {
            String number = gridBlock.getCustomNumber();

            // 校验格子名称是否超过100个字符
            if (HRStringUtils.isNotEmpty(gridBlock.getName().getText()) && gridBlock.getName().getText().length() > 100) {
                // {0} is filled with the block's custom number and {1} with the limit 100. For
                // example, block 3 gives "field 3 grid name … [0,100]".
                String errorMsg = ResManager.loadKDString("字段“{0}号宫格名称”输入长度超出限定范围[0,{1}]。",
                        "GridTemplateSaveValidator_1", "tdc-oatr-opplugin", number, 100);
                addErrorMessage(dataEntity, errorMsg);
            }

            // 校验格子描述是否超过255个字符
            if (HRStringUtils.isNotEmpty(gridBlock.getDesc().getText()) && gridBlock.getDesc().getText().length() > 255) {
                String errorMsg = ResManager.loadKDString("字段“{0}号宫格描述”输入长度超出限定范围[0,{1}]。",
                        "GridTemplateSaveValidator_2", "tdc-oatr-opplugin", number, 255);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

}
