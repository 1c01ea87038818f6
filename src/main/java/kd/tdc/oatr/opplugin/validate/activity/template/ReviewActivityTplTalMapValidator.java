/*
 * Checks the talent-map (grid) settings on review activity templates and review activities before
 * an operation goes ahead. validate walks each data entity through two stages. The first is a
 * required-field check that runs only for matching forms in a matching state. The second is a
 * value check that runs for every entity. Each stage gathers field or error-type keys into a local
 * list, and a message method turns those keys into localized messages attached to the entity
 * through addErrorMessage. Grid settings come from a JSON string in each talentmapentry row,
 * deserialized into TalentMapConfigInfo; divide-scale values are then checked by axis value type,
 * along with distribution ratios and grid block texts.
 */
package kd.tdc.oatr.opplugin.validate.activity.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

/**
 * Runs as an HR data validator over the entities given to the current operation; all per-entity
 * state lives in local lists, so no field carries data from one entity to the next.
 */
public class ReviewActivityTplTalMapValidator extends HRDataBaseValidator {

    // 错误类型：数字格式错误
    private static final String TYPE_NUMBER_VALUE_ERROR = "numberValueError";

    // 错误类型：分布比例总和超过100%
    private static final String TYPE_NUMBER_PERCENT_OVER = "numberPercentOver";

    // 错误类型：划线标准字段输入长度超出限定范围
    private static final String TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR = "divideScaleOverLengthError";

    // 错误类型：分布比例字段输入长度超出限定范围
    private static final String TYPE_RATIO_OVER_LENGTH_ERROR = "ratioOverLengthError";

    // 错误类型：数字重复错误（适用于等级值）
    private static final String TYPE_DIVIDE_SCALE_REPEAT_ERROR = "divideScaleRepeatError";

    // 错误类型：划线标准值不符合大小要求
    private static final String TYPE_NUMBER_SIZE_ERROR = "numberSizeError";

    // 错误类型：格子名称字段输入长度超出限定范围
    private static final String TYPE_NAME_OVER_LENGTH_ERROR = "nameOverLengthError";

    // 错误类型：格子描述字段输入长度超出限定范围
    private static final String TYPE_DESC_OVER_LENGTH_ERROR = "descOverLengthError";

    @Override
    public void validate() {
        super.validate();
        // 获取入参数，校验校验数据集
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each entity is handled on its own: the required-field stage runs only when its form and
        // state call for it, while the value check after the branch runs for every entity,
        // including disabled templates and forms matched by neither branch.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entityObj = dataEntity.getDataEntity();
            // The entity type name picks the branch: the template form or one of the two activity
            // forms listed below; any other name gets only the value check.
            String formId = dataEntity.getDataEntity().getDataEntityType().getName();

            List<String> activityFormIdList = Lists.newArrayListWithExpectedSize(5);
            activityFormIdList.add("oatr_reviewactivity");
            activityFormIdList.add("oatr_colreviewactivity");

            // 点评活动模板
            if (formId.equals("oatr_reviewactivitytpl") && tplShouldDoValidate(entityObj)) {
                // Templates also require the referstrategy field; the activity path checks the
                // same entry without it.
                tplMustInputValidate(dataEntity);
            }
            // 点评活动
            else if (activityFormIdList.contains(formId) && actShouldDoValidate(entityObj)) {
                actvMustInputValidate(dataEntity);
            }

            // 数值有效性校验
            valueEffectiveValidate(dataEntity);
        }
    }

	/**
	 * 必填字段校验
	 */
    private void tplMustInputValidate(ExtendedDataEntity dataEntity) {
        // Both checks below read the same talentmapentry rows and append field keys to one shared
        // list, which the message step turns into a single combined error.
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        List<String> emptyValueFields = Lists.newArrayList();
        // 基础信息必填字段校验
        List<String> validateFields = Lists.newArrayListWithExpectedSize(10);
        // These keys must match the ones setMustInputErrorMsg looks for; a key added here without
        // a matching branch there would be collected but never reported.
        validateFields.add("referstrategy");
        validateFields.add("gridtemplate");
        validateFields.add("xaxisdim");
        validateFields.add("yaxisdim");

        // 校验基础数据
        validateBasicInfoIsEmpty(talentMapEntry, validateFields, emptyValueFields);

        // 校验人才九宫格数据
        validateTalentMapInfoIsEmpty(talentMapEntry, emptyValueFields);

        // 添加异常提示信息
        setMustInputErrorMsg(dataEntity, emptyValueFields);
    }

	/**
	 * 必填字段校验（活动）
	 */
    private void actvMustInputValidate(ExtendedDataEntity dataEntity) {
        // Same flow as tplMustInputValidate minus referstrategy, so an activity with an empty
        // adjustment setting still passes this stage.
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        List<String> emptyValueFields = Lists.newArrayList();

        // 基础信息必填字段校验
        List<String> validateFields = Lists.newArrayListWithExpectedSize(10);
        validateFields.add("gridtemplate");
        validateFields.add("xaxisdim");
        validateFields.add("yaxisdim");

        // 校验基础数据
        validateBasicInfoIsEmpty(talentMapEntry, validateFields, emptyValueFields);

        // 校验人才九宫格数据
        validateTalentMapInfoIsEmpty(talentMapEntry, emptyValueFields);

        // 添加异常提示信息
        setMustInputErrorMsg(dataEntity, emptyValueFields);
    }

    /**
     * 点评/盘点该模板相关逻辑是否要进行校验
     *
     * @param templateDy
     * @return boolean
     */
    private boolean tplShouldDoValidate(DynamicObject templateDy) {
        // A disabled template is only checked when the current operation is the enable operation;
        // enabled templates are checked on every operation.
        boolean enable = templateDy.getBoolean("enable");
        // 若该数据为不启用状态，且本次操作不为启用，则不进行校验
        return enable || getOperateKey().equals("enable");
    }

    /**
     * 点评/盘点活动该模板相关逻辑是否要进行校验
     *
     * @param templateDy
     * @return boolean
     */
    private boolean actShouldDoValidate(DynamicObject templateDy) {
        // 活动启动时做校验
        if(getOperateKey().equals("start")){
            // Starting an activity always triggers the check, whatever its current status.
            return true;
        }
        // Otherwise only activities whose status equals the GOING code are checked; any other
        // status skips the required-field stage.
        String activityStatus = templateDy.getString("activitystatus");
        // 若该数据活动处于进行中，则进行校验
        return HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode());
    }

    /**
     * 添加错误信息
     */
    private void setMustInputErrorMsg(ExtendedDataEntity dataEntity, List<String> emptyValueFields) {
        // 未校验到数据错误信息则直接跳过
        if(CollectionUtils.isEmpty(emptyValueFields)){
            // Nothing empty was found, so no message is added.
            return;
        }

        // Field display names are localized resource strings; they are appended below in a fixed
        // order, whatever order the keys were collected in.
        String referStrategyName = ResManager.loadKDString("“是否允许在盘点活动中调整”", "ReviewActivityTplTalentMapValidator_1", "tdc-oatr-opplugin", new Object[]{});
        String gridTemplateName = ResManager.loadKDString("“宫格类型”", "ReviewActivityTplTalentMapValidator_2", "tdc-oatr-opplugin", new Object[]{});
        String xAxisDimName = ResManager.loadKDString("“横轴”", "ReviewActivityTplTalentMapValidator_3", "tdc-oatr-opplugin", new Object[]{});
        String yAxisDimName = ResManager.loadKDString("“纵轴”", "ReviewActivityTplTalentMapValidator_4", "tdc-oatr-opplugin", new Object[]{});
        String divideScaleName = ResManager.loadKDString("“划线标准”", "ReviewActivityTplTalentMapValidator_5", "tdc-oatr-opplugin", new Object[]{});
        String customNumberName = ResManager.loadKDString("“宫格序号”", "ReviewActivityTplTalentMapValidator_11", "tdc-oatr-opplugin", new Object[]{});
        String gridName = ResManager.loadKDString("“宫格名称”", "ReviewActivityTplTalentMapValidator_12", "tdc-oatr-opplugin", new Object[]{});

        StringBuilder emptyNames = new StringBuilder();
        String dotChar = ResManager.loadKDString("、", "ReviewActivityTplTalentMapValidator_15", "tdc-oatr-opplugin", new Object[]{});
        // Each key present appends its display name plus the separator once, so a key listed
        // several times still yields one name.
        if(emptyValueFields.contains("referstrategy")){
            emptyNames.append(referStrategyName).append(dotChar);
        }
        if(emptyValueFields.contains("gridtemplate")){
            emptyNames.append(gridTemplateName).append(dotChar);
        }
        if(emptyValueFields.contains("xaxisdim")){
            emptyNames.append(xAxisDimName).append(dotChar);
        }
        if(emptyValueFields.contains("yaxisdim")){
            emptyNames.append(yAxisDimName).append(dotChar);
        }
        if(emptyValueFields.contains("divideScale")){
            emptyNames.append(divideScaleName).append(dotChar);
        }
        if(emptyValueFields.contains("customNumber")){
            emptyNames.append(customNumberName).append(dotChar);
        }
        if(emptyValueFields.contains("gridName")){
            emptyNames.append(gridName).append(dotChar);
        }

        // Example: with referstrategy and xaxisdim empty, the builder holds those two names, each
        // followed by the one-character separator; deleting the last character drops the trailing
        // separator, and the joined text fills the {0} slot of a single message.
        if (HRStringUtils.isNotEmpty(emptyNames.toString())){
            emptyNames.deleteCharAt(emptyNames.length()-1);
            String errorMsg = ResManager.loadKDString("请按要求填写{0}。", "ReviewActivityTplTalentMapValidator_0", "tdc-oatr-opplugin", new Object[]{emptyNames.toString()});

            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 校验基础信息字段是否为空
     */
    private void validateBasicInfoIsEmpty(DynamicObjectCollection talentMapEntry, List<String> validateFields, List<String> emptyValueFields) {
        // Each flag lets its field key go into the list at most once, even when several rows leave
        // the same field empty.
        boolean isReferStrategyEmpty = false;
        boolean isGridTemplateEmpty = false;
        boolean isxAxisDimEmpty = false;
        boolean isyAxisDimEmpty = false;

        // 基础信息校验
        for (DynamicObject entry : talentMapEntry) {
            // 是否允许调整
            String referStrategy = entry.getString("referstrategy");
            // referstrategy is only checked when the caller listed it, which is how the template
            // and activity paths differ.
            if(validateFields.contains("referstrategy") && !isReferStrategyEmpty && HRStringUtils.isEmpty(referStrategy)){
                emptyValueFields.add("referstrategy");
                isReferStrategyEmpty = true;
            }

            // 宫格类型
            DynamicObject gridTemplate = entry.getDynamicObject("gridtemplate");
            // Referenced data objects are tested with HRObjectUtils.isEmpty, while the string
            // field above uses HRStringUtils.isEmpty.
            if(validateFields.contains("gridtemplate") && !isGridTemplateEmpty && HRObjectUtils.isEmpty(gridTemplate)){
                emptyValueFields.add("gridtemplate");
                isGridTemplateEmpty = true;
            }

            // 横轴
            DynamicObject xAxisDim = entry.getDynamicObject("xaxisdim");
            if(validateFields.contains("xaxisdim") && !isxAxisDimEmpty && HRObjectUtils.isEmpty(xAxisDim)){
                emptyValueFields.add("xaxisdim");
                isxAxisDimEmpty = true;
            }

            // 纵轴
            DynamicObject yAxisDim = entry.getDynamicObject("yaxisdim");
            if(validateFields.contains("yaxisdim") && !isyAxisDimEmpty && HRObjectUtils.isEmpty(yAxisDim)){
                emptyValueFields.add("yaxisdim");
                isyAxisDimEmpty = true;
            }
        }
    }

    /**
     * 校验人才九宫格数据字段是否有空值
     */
    private void validateTalentMapInfoIsEmpty(DynamicObjectCollection talentMapEntry, List<String> emptyValueFields) {
        // scaleValueIsEmpty is shared across rows: once any divide-scale value is empty, the
        // current row still finishes its grid-block checks, but no later row is examined.
        boolean scaleValueIsEmpty = false;
        for (DynamicObject mapEntry : talentMapEntry) {
            // 若划线标准有空值，不进行其他判断
            if(scaleValueIsEmpty){
                break;
            }

            // 人才九宫格详细数据
            String talentMapConfigData = mapEntry.getString("talentmapconfig_tag");
            // Rows without a serialized configuration are skipped, so they never count as missing
            // divide-scale or grid values.
            if(HRStringUtils.isEmpty(talentMapConfigData)){
                continue;
            }

            // The row's configuration is a JSON string deserialized into TalentMapConfigInfo; the
            // x axis, y axis and grid data are all read from this one object.
            TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
            // 划线标准
            String[] values = talentMapConfigInfo.getxAxisInfo().getDivideScale().getValues();
            // The x loop stops at its first empty value, and the y loop skips every value once the
            // flag is set, so divideScale is added at most once across both axes.
            for (String value : values) {
                if(HRStringUtils.isEmpty(value)){
                    emptyValueFields.add("divideScale");
                    scaleValueIsEmpty = true;
                    break;
                }
            }
            values = talentMapConfigInfo.getyAxisInfo().getDivideScale().getValues();
            for (String value : values) {
                if(scaleValueIsEmpty){
                    break;
                }
                if (HRStringUtils.isEmpty(value)){
                    emptyValueFields.add("divideScale");
                    scaleValueIsEmpty = true;
                }
            }

            // 宫格值
            List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
            // A configuration without grid blocks skips the block checks for this row only.
            if (CollectionUtils.isEmpty(gridBlocks)) {
                continue;
            }

            // These flags reset for each row, so customNumber or gridName may be added once per
            // row; the message step only tests membership, so repeats do not duplicate the
            // message.
            boolean customNumberIsEmpty = false;
            boolean gridNameIsEmpty = false;
            for (GridBlockInfo gridBlock : gridBlocks) {
                String customNumber = gridBlock.getCustomNumber();
                String gridName = gridBlock.getName().getText();


                // 宫格序号
                if(!customNumberIsEmpty && HRStringUtils.isEmpty(customNumber)){
                    emptyValueFields.add("customNumber");
                    customNumberIsEmpty = true;
                }
                // 宫格名称
                if(!gridNameIsEmpty && HRStringUtils.isEmpty(gridName)){
                    emptyValueFields.add("gridName");
                    gridNameIsEmpty = true;
                }
            }
        }
    }
    
    /**
     * 数值有效性校验
     */
    private void valueEffectiveValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        // 为空不处理
        if(talentMapEntry.isEmpty()){
            // An empty entry collection has nothing to check and adds no message.
            return;
        }

        // Error-type keys from every row collect in this list; a key may appear several times, but
        // setEffectiveErrorMsg reports each type once.
        List<String> customErrorType = Lists.newArrayListWithExpectedSize(10);
        // 校验人才九宫格数据
        validateTalentMapInfoEffective(talentMapEntry, customErrorType);
        // 添加异常提示信息
        setEffectiveErrorMsg(dataEntity, customErrorType);
    }

	/**
	 * 添加错误信息
	 */
    private void setEffectiveErrorMsg(ExtendedDataEntity dataEntity, List<String> customErrorType) {
        String numberValueErrorMsg = ResManager.loadKDString("数字格式错误，请重新输入。", "ReviewActivityTplTalentMapValidator_6", "tdc-oatr-opplugin", new Object[]{});
        String divideScaleOverLengthErrorMsg = ResManager.loadKDString("字段“划线标准”输入长度超出限定范围。", "ReviewActivityTplTalentMapValidator_7", "tdc-oatr-opplugin", new Object[]{});
        String divideScaleRepeatErrorMsg = ResManager.loadKDString("划线标准重复。", "ReviewActivityTplTalentMapValidator_16", "tdc-oatr-opplugin", new Object[]{});
        String ratioOverLengthErrorMsg = ResManager.loadKDString("字段“分布比例”输入长度超出限定范围。", "ReviewActivityTplTalentMapValidator_10", "tdc-oatr-opplugin", new Object[]{});
        String numberSizeErrorMsg = ResManager.loadKDString("请按从小到大的顺序输入划线标准值。", "ReviewActivityTplTalentMapValidator_8", "tdc-oatr-opplugin", new Object[]{});
        String numberPercentOverMsg = ResManager.loadKDString("字段“分布比例”总比例不能超过100%。", "ReviewActivityTplTalentMapValidator_9", "tdc-oatr-opplugin", new Object[]{});
        String gridNameOverLengthErrorMsg = ResManager.loadKDString("字段“宫格名称”输入长度超出限定范围。", "ReviewActivityTplTalentMapValidator_13", "tdc-oatr-opplugin", new Object[]{});
        String gridDescOverLengthErrorMsg = ResManager.loadKDString("字段“宫格描述”输入长度超出限定范围。", "ReviewActivityTplTalentMapValidator_14", "tdc-oatr-opplugin", new Object[]{});

        // 若存在数字格式错误，只输出数字格式相关错误信息
        if(customErrorType.contains(TYPE_NUMBER_VALUE_ERROR)){
            // A number-format error in any row suppresses every other message for this entity, so
            // the user sees only that one.
            this.addErrorMessage(dataEntity, numberValueErrorMsg);
            return;
        }

        // 右侧校验信息顺序按照 划线标准长度 ---> 重复 ---> 分布比例长度 ---> 从小到大顺序 ---> 百分比总数小于100%  校验顺序结果输出
        if(customErrorType.contains(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR)){
            // The remaining types are independent: each type present adds its own message, in the
            // order given in the comment above, followed by the grid name and description length
            // errors.
            this.addErrorMessage(dataEntity, divideScaleOverLengthErrorMsg);
        }
        if(customErrorType.contains(TYPE_DIVIDE_SCALE_REPEAT_ERROR)){
            this.addErrorMessage(dataEntity, divideScaleRepeatErrorMsg);
        }
        if(customErrorType.contains(TYPE_RATIO_OVER_LENGTH_ERROR)){
            this.addErrorMessage(dataEntity, ratioOverLengthErrorMsg);
        }
        if(customErrorType.contains(TYPE_NUMBER_SIZE_ERROR)){
            this.addErrorMessage(dataEntity, numberSizeErrorMsg);
        }
        if(customErrorType.contains(TYPE_NUMBER_PERCENT_OVER)){
            this.addErrorMessage(dataEntity, numberPercentOverMsg);
        }
        if (customErrorType.contains(TYPE_NAME_OVER_LENGTH_ERROR)){
            this.addErrorMessage(dataEntity, gridNameOverLengthErrorMsg);
        }
        if (customErrorType.contains(TYPE_DESC_OVER_LENGTH_ERROR)){
            this.addErrorMessage(dataEntity, gridDescOverLengthErrorMsg);
        }
    }

    /**
     * 校验人才九宫格数据字段是否有非法数字
     */
    private void validateTalentMapInfoEffective (DynamicObjectCollection talentMapEntry, List<String> customErrorType) {
        // Every row with a configuration runs all four checks into the shared error list, so a
        // problem in any row fails the whole entity.
        for (DynamicObject mapEntry : talentMapEntry) {
            // 人才九宫格详细数据
            String talentMapConfigData = mapEntry.getString("talentmapconfig_tag");
            if(HRStringUtils.isEmpty(talentMapConfigData)){
                continue;
            }

            TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
            // x轴值校验划线标准
            String type = talentMapConfigInfo.getxAxisInfo().getValueType().getType();
            String[] values = talentMapConfigInfo.getxAxisInfo().getDivideScale().getValues();
            valueTypeValidator(customErrorType, type, values);

            // y轴值校验划线标准
            type = talentMapConfigInfo.getyAxisInfo().getValueType().getType();
            values = talentMapConfigInfo.getyAxisInfo().getDivideScale().getValues();
            valueTypeValidator(customErrorType, type, values);

            // 校验分布比例的数值
            MapBlockRatioInfo[] ratioInfos = talentMapConfigInfo.getDistributionRatio().getValues();
            ratioValidator(customErrorType, ratioInfos);

            // 校验格子数据的名称与描述
            List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
            // Grid block names and descriptions get length checks only; their emptiness was
            // handled in the required-field stage.
            nameDescValidator(customErrorType, gridBlocks);
        }
    }

    /**
     * 校验格子信息
     */
    private void nameDescValidator(List<String> customErrorType, List<GridBlockInfo> gridBlocks) {
        // No blocks means nothing to check for this row.
        if (CollectionUtils.isEmpty(gridBlocks)) {
            return;
        }
        // These flags keep each length error to one entry per call, that is, per row.
        boolean nameOverLength = false;
        boolean descOverLength = false;

        for (GridBlockInfo gridBlock : gridBlocks) {
            // A name over 100 characters or a description over 255 characters triggers its error;
            // empty texts are never flagged.
            String gridName = gridBlock.getName().getText();
            String gridDesc = gridBlock.getDesc().getText();

            // 名称长度校验
            if(!nameOverLength && HRStringUtils.isNotEmpty(gridName) && gridName.length() > 100){
                customErrorType.add(TYPE_NAME_OVER_LENGTH_ERROR);
                nameOverLength = true;
            }
            // 描述长度校验
            if (!descOverLength && HRStringUtils.isNotEmpty(gridDesc) && gridDesc.length() > 255) {
                customErrorType.add(TYPE_DESC_OVER_LENGTH_ERROR);
                descOverLength = true;
            }
        }
    }

    /**
     * 校验分布比例
     */
    private void ratioValidator(List<String> customErrorType, MapBlockRatioInfo[] ratioInfos) {
        // A one-element array is reused so that each ratio can go through validateIsNumber, which
        // takes an array.
        String[] values = new String[1];
        double sum = 0;
        for (MapBlockRatioInfo ratioInfo : ratioInfos) {
            // The percent sign is stripped first, so "30%" and "30" are treated alike; ratios that
            // are empty after stripping are skipped entirely.
            String ratio = ratioInfo.getRatio().replace("%", "");
            if (!HRStringUtils.isEmpty(ratio)){
                // 是否纯数字字符串校验
                values[0] = ratio;
                boolean isNum = validateIsNumber(values);
                // A non-numeric ratio adds the format error and returns, so later ratios in this
                // row get no sum, length or decimal checks.
                if(!isNum){
                    customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
                    return;
                }

                // 每一个数据的总和是否超过100%校验
                double percentVal = Double.parseDouble(ratio);
                // The sum is a running total, so once it passes 100, each further non-empty ratio
                // adds another percent-over entry. Example: 40, 50, 20 gives sums of 40, 90 and
                // 110, so the error is flagged at the third value.
                sum += percentVal;
                if(sum > 100){
                    customErrorType.add(TYPE_NUMBER_PERCENT_OVER);
                }

                // 校验长度
                String valueOnlyNum = ratio.replace(".", "");
                // More than 23 digits, not counting dots, is too long.
                if (valueOnlyNum.length() > 23) {
                    customErrorType.add(TYPE_RATIO_OVER_LENGTH_ERROR);
                }

                // 小数位校验
                String[] splitNumber = ratio.split("\\.");
                // Example: "12.345" splits into "12" and "345"; three decimal places exceed the
                // two allowed and add the ratio-length error, the same type as the digit-count
                // check.
                if(splitNumber.length == 2 && splitNumber[1].length() > 2){
                    customErrorType.add(TYPE_RATIO_OVER_LENGTH_ERROR);
                }
            }
        }
    }

    /**
     * 根据类型对数值进行校验
     */
    private void valueTypeValidator(List<String> customErrorType, String type, String[] values) {
        // The three checks are independent ifs; a type matching none of the enum values leaves the
        // axis unchecked.
        if (type.equals(MapAxisValueTypeEnum.SCORE.getValue())) {
            scoreValueValidate(values, customErrorType);
        }
        if (type.equals(MapAxisValueTypeEnum.PERCENT.getValue())) {
            percentValueValidate(customErrorType, values);
        }
        if (type.equals(MapAxisValueTypeEnum.GRADE.getValue())) {
            gradeValueValidate(customErrorType, values);
        }
    }

    /**
     *
     * 校验等级值字段信息
     */
    private void gradeValueValidate(List<String> customErrorType, String[] values) {
        // Grade values are free text: they get no number-format or order check, only a length
        // limit and a duplicate check.
        boolean isPass = validateValueLength(values, MapAxisValueTypeEnum.GRADE);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }
        isPass = validateValueIsRepeat(values);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_REPEAT_ERROR);
        }
    }

    /**
     * 等级值校验是否重复
     */
    private boolean validateValueIsRepeat(String[] values) {
        // Values are flattened into one list, with comma-separated entries split into parts, and
        // then compared with a HashSet: if the set is smaller, some grade appears twice. Example:
        // "A", "B,C", "C" flattens to A, B, C, C; the set has 3 entries against 4, so the result
        // is false.
        List<String> valueList = new ArrayList<>(values.length);
        for (String value : values) {
            // 单个值直接加入list，多个值拆分后加入至list
            if(!value.contains(",") && HRStringUtils.isNotEmpty(value)){
                valueList.add(value);
            }else{
                // An empty value also lands here, since it has no comma; its split parts and any
                // other empty strings are removed from the list, so blanks never count as
                // duplicates.
                String[] mulValues = value.split(",");
                valueList.addAll(Arrays.asList(mulValues));
                // 去空
                valueList.removeIf(HRStringUtils::isEmpty);
            }
        }

        // 内存去重校验是否重复
        Set<String> valueSet = new HashSet<>(valueList);
        if(valueSet.size() < valueList.size()){
            return false;
        }
        return true;
    }

    /**
     * 校验百分比字段信息
     */
    private void percentValueValidate(List<String> customErrorType, String[] values) {
        // Percent signs are stripped into a new array before any check, so the checks below see
        // plain numbers while the caller's array stays as it was.
        values = Arrays.stream(values).map(value -> value.replace("%", "")).toArray(String[]::new);
        boolean isNum = validateIsNumber(values);
        // A format error skips the length and order checks, both of which rely on numeric values.
        if(!isNum){
            customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
            return;
        }
        boolean isPass = validateValueLength(values, MapAxisValueTypeEnum.PERCENT);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }
        isPass = validateNumberSmallToLarge(values);
        if (!isPass) {
            customErrorType.add(TYPE_NUMBER_SIZE_ERROR);
        }
    }

    /**
     * 校验分数字段信息
     */
    private void scoreValueValidate(String[] values, List<String> customErrorType) {
        // Score values follow the percent path without stripping "%" and allow more decimal
        // places, as set in validateValueLength.
        boolean isNum = validateIsNumber(values);
        if(!isNum){
            customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
            return;
        }
        boolean isPass = validateValueLength(values, MapAxisValueTypeEnum.SCORE);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }
        isPass = validateNumberSmallToLarge(values);
        if (!isPass) {
            customErrorType.add(TYPE_NUMBER_SIZE_ERROR);
        }
    }

    /**
     * 划线标准值长度判断
     */
    private boolean validateValueLength (String[] values, MapAxisValueTypeEnum valueType) {
        // 分数值
        if(HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.SCORE.getValue())){
            // Score rule: at most 23 digits ignoring dots, and at most 4 decimal places. Example:
            // "85.12345" has five decimal places and fails.
            for (String value : values) {
                if(!HRStringUtils.isEmpty(value)){
                    String valueOnlyNum = value.replace(".", "");
                    if (valueOnlyNum.length() > 23) {
                        return false;
                    }

                    String[] splitNumber = value.split("\\.");
                    if(splitNumber.length == 2 && splitNumber[1].length() > 4){
                        return false;
                    }
                }
            }
            return true;
        }
        // 百分比
        else if(HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.PERCENT.getValue())){
            // Percent rule: the same 23-digit limit but at most 2 decimal places.
            for (String value : values) {
                if(!HRStringUtils.isEmpty(value)){
                    String valueOnlyNum = value.replace(".", "");
                    if (valueOnlyNum.length() > 23) {
                        return false;
                    }

                    String[] splitNumber = value.split("\\.");
                    if(splitNumber.length == 2 && splitNumber[1].length() > 2){
                        return false;
                    }
                }
            }
            return true;
        }
        // 等级
        else if(HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.GRADE.getValue())){
            // Grade rule: each non-empty value may be up to 100 characters, and any commas inside
            // count toward that limit.
            for (String value : values) {
                if (!HRStringUtils.isEmpty(value)) {
                    if (value.length() > 100) {
                        return false;
                    }
                }
            }
            return true;
        }
        // A type matching none of the three passes.
        return true;
    }

    /**
     * 数字从小到大校验
     */
    private boolean validateNumberSmallToLarge (String[] values) {
        // lastNum starts at 0, so the first non-empty value must be greater than 0, and each later
        // one must be strictly greater than the one before. Example: 10, 20, 20 fails at the
        // second 20, and 0, 5 fails at once.
        double lastNum = 0D;
        for (String value : values) {
            // 空值跳过
            if(HRStringUtils.isEmpty(value)){
                continue;
            }

            // Parsing depends on callers having run validateIsNumber on the same values first.
            double currentValue = Double.parseDouble(value);
            if(currentValue <= lastNum){
                return false;
            }
            lastNum = currentValue;
        }
        return true;
    }

    /**
     * 字符串是否为纯数字校验
     */
    private boolean validateIsNumber (String[] values) {
        for (String value : values) {
            // Returns false at the first value StringUtils.isNumeric rejects; an empty array
            // passes.
            boolean numeric = StringUtils.isNumeric(value);
            if(!numeric){
                return false;
            }
        }
        return true;
    }
}
