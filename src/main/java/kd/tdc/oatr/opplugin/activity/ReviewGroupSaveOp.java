/*
 * Saves a review group and then updates its tool settings, collaborator notices and counts. A
 * validator rejects the whole batch when the activity named by the activityId option is reported
 * as ended. Inside the transaction, a Base64-serialized toolEntryMap option is read back into
 * inner and outer tool rows. Each set of rows is regrouped as tool id to group id to use flag and
 * passed to the tool application service. Collaborators are then notified, with a reset copy of
 * the group added when formstatus is addnew. After the transaction the per-collaborator review
 * object counts are recounted for the same activity.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 复盘组保存OP
 */
public class ReviewGroupSaveOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(ReviewGroupSaveOp.class);
    /** 复盘工具配置服务 */
    private final ReviewToolApplicationService reviewToolApplicationService = ServiceFactory.getService(ReviewToolApplicationService.class);
    /** 复盘活动应用服务 */
    private final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);

    /**
     * 操作中用到得字段
     *
     * @param preparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        super.onPreparePropertys(preparePropertysEventArgs);
        // Besides the group's own fields, the collaborator entry and both tool entries are loaded,
        // since the message step copies the entity and resets colstatus on every entryentity row.
        preparePropertysEventArgs.getFieldKeys().addAll(Arrays.asList("collaborator", "reviewobjnum", "colstatus", "reviewactivity",
                "adminorg", "position", "job", "std_position", "entryentity", "entryentity_inner", "entryentity_outer"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs onAddValidators) {
        super.onAddValidators(onAddValidators);
        onAddValidators.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The activityId option must hold a number: Long.parseLong throws
                // NumberFormatException on a missing or non-numeric value.
                String activityId = this.getOption().getVariableValue("activityId");
                ReviewActivityQueryService service = ServiceFactory.getService(ReviewActivityQueryService.class);
                boolean flag = service.getReviewActivityEnd(Long.parseLong(activityId));
                // When the activity is reported as ended, every data entity in the batch gets a
                // fatal error, so none of them is saved.
                if (flag) {
                    for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能保存盘点组。", "ReviewGroupSaveOp_0", "tdc-oatr-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * 保存复盘组的工具配置并通知协助人
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Only the first entity is used; its id is the group key in both tool maps and the source
        // of the copy for the addnew message.
        DynamicObject dataEntity = dataEntities[0];
        // The empty default means a missing option skips both tool updates, while the message step
        // still runs.
        String toolEntryMapStr = this.getOption().getVariableValue("toolEntryMap", "");
        if (!StringUtils.isBlank(toolEntryMapStr)) {
            // 分录标识 -> 页面中的工具分录行
            Map<String, List<Map<String, Object>>> toolEntryMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(toolEntryMapStr);
            List<Map<String, Object>> pageEntryInnerList = toolEntryMap.get("entryentity_inner");
            // 1、关联的内部工具
            if (!CollectionUtils.isEmpty(pageEntryInnerList)) {
                // 工具ID-》工具关联的复盘组使用情况.复盘组id，使用
                Map<Long, Map<Long, Boolean>> groupOfInnerTool = Maps.newHashMapWithExpectedSize(pageEntryInnerList.size());
                pageEntryInnerList.forEach(innerMap -> {
                    // For rows {innertoolentity=5, innertooluse=true} and {innertoolentity=7,
                    // innertooluse=false} with group id 9, the map becomes {5:{9:true},
                    // 7:{9:false}}. A second row for tool 5 overwrites the first flag, because the
                    // inner key is always the same group id.
                    groupOfInnerTool.computeIfAbsent((Long) innerMap.get("innertoolentity"), v -> Maps.newHashMapWithExpectedSize(1))
                            .put(dataEntity.getLong("id"), (Boolean) innerMap.get("innertooluse"));
                });
                // 更新内部工具配置
                this.reviewToolApplicationService.updateReviewInnerTool(groupOfInnerTool);
            }
            List<Map<String, Object>> pageEntryOuterList = toolEntryMap.get("entryentity_outer");
            // 2、关联的外部工具
            if (!CollectionUtils.isEmpty(pageEntryOuterList)) {
                // 工具ID-》工具关联的复盘组使用情况
                Map<Long, Map<Long, Boolean>> groupOfOuterTool = Maps.newHashMapWithExpectedSize(pageEntryOuterList.size());
                pageEntryOuterList.forEach(outer -> {
                    // Built the same way as the inner tool map, from the outertoolentity and
                    // outertooluse values of each row.
                    groupOfOuterTool.computeIfAbsent((Long) outer.get("outertoolentity"), v -> Maps.newHashMapWithExpectedSize(1))
                            .put(dataEntity.getLong("id"), (Boolean) outer.get("outertooluse"));
                });
                // 更新外部工具配置
                this.reviewToolApplicationService.updateReviewOuterTool(groupOfOuterTool);
            }
        }
        // 发送消息
        String formStatus = this.getOption().getVariableValue("formstatus", "");
        // Only on addnew are two arrays passed: the saved entities and a copy of the first group
        // with every collaborator row's colstatus set to "0". Any other form status sends just the
        // saved entities.
        if (HRStringUtils.equals(formStatus, "addnew")) {
            DynamicObject copyDataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dataEntity, copyDataEntity);
            // The id is set explicitly from the saved entity so the copy carries the same key as
            // the saved group.
            copyDataEntity.set("id", dataEntity.getLong("id"));
            DynamicObjectCollection entryEntity = copyDataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                entry.set("colstatus", "0");
            }
            this.reviewApplicationService.sendMsgNotifyCollaborator(dataEntities, new DynamicObject[]{copyDataEntity});
        } else {

            this.reviewApplicationService.sendMsgNotifyCollaborator(dataEntities);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs endOperationTransaction) {
        super.endOperationTransaction(endOperationTransaction);
        // 盘点组保存完成后，重新统计各复盘人复盘对象数量
        ReviewCollaboratorService reviewCollaboratorService = ServiceFactory.getService(ReviewCollaboratorService.class);
        // The count update runs after the transaction and parses the activityId option again, so
        // the same numeric precondition holds here.
        reviewCollaboratorService.updateActivityCollaboratorNum(Long.parseLong(this.getOption().getVariableValue("activityId")));
    }
}
