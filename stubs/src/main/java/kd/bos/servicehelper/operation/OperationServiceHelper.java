/*
 * Stand-in for the host platform: runs an operation of an entity as the metadata registers it:
 * its plug-ins and validators, step by step, with a transaction that a failure rolls back.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadata;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;

public final class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return execute(operationKey, entityNumber, Arrays.asList(dataEntities), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject dataEntity = MemoryStore.get().load(entityNumber, Long.parseLong(String.valueOf(pk)));
            if (dataEntity != null) {
                dataEntities.add(dataEntity);
            }
        }
        return execute(operationKey, entityNumber, dataEntities, option);
    }

    private static OperationResult execute(String operationKey, String entityNumber, List<DynamicObject> dataEntities,
                                           OperateOption option) {
        String registration = EntityMetadata.operation(entityNumber, operationKey);
        if (registration == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityNumber);
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        String[] parts = registration.split(",");
        String type = parts[0].trim();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        try {
            // 1. the plug-ins and validators of the operation
            for (int i = 1; i < parts.length; i++) {
                Object created = Class.forName(parts[i].trim()).getDeclaredConstructor().newInstance();
                if (created instanceof AbstractOperationServicePlugIn) {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) created;
                    plugIn.initialize(operateOption, operationKey, result);
                    plugIns.add(plugIn);
                } else {
                    validators.addValidator((AbstractValidator) created);
                }
            }
            // 2. the fields; new entities of a saving operation get their ids now
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepare));
            boolean saving = !"delete".equals(type) && !"donothing".equals(type);
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                if (saving && dataEntity.getLong("id") == 0) {
                    dataEntity.set("id", MemoryStore.get().newId());
                }
                valid.add(new ExtendedDataEntity(dataEntity));
            }
            // 3. the validators, each on the entities still valid
            plugIns.forEach(plugIn -> plugIn.onAddValidators(validators));
            for (AbstractValidator validator : validators.getValidators()) {
                if (valid.isEmpty()) {
                    break;
                }
                validator.initialize(valid.toArray(new ExtendedDataEntity[0]), operateOption, operationKey);
                validator.validate();
                result.getMessages().addAll(validator.getMessages());
                valid.removeAll(validator.getFailedEntities());
                if (!validator.getFailedEntities().isEmpty()) {
                    result.setSuccess(false);
                }
            }
            // 4. before the transaction
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            if (valid.isEmpty()) {
                return result;
            }
            DynamicObject[] entities = before.getDataEntities();
            // 5. the transaction
            MemoryStore.Snapshot snapshot = MemoryStore.get().snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entities);
                plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(begin));
                if (!begin.isCancelOperation()) {
                    perform(type, entityNumber, entities);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(entities);
                plugIns.forEach(plugIn -> plugIn.endOperationTransaction(end));
            } catch (RuntimeException e) {
                MemoryStore.get().restore(snapshot);
                RollbackOperationArgs rollback = new RollbackOperationArgs();
                plugIns.forEach(plugIn -> plugIn.rollbackOperation(rollback));
                throw e;
            }
            for (DynamicObject entity : entities) {
                result.getSuccessPkIds().add(entity.getLong("id"));
            }
            // 6. after the transaction
            AfterOperationArgs after = new AfterOperationArgs(entities);
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(after));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-ins of " + registration, e);
        } catch (RuntimeException e) {
            LOG.error(operationKey + " on " + entityNumber + " failed", e);
            result.setSuccess(false);
            result.setMessage(e.toString());
        }
        return result;
    }

    /** The operation type's own work. */
    private static void perform(String type, String entityNumber, DynamicObject[] entities) {
        switch (type) {
            case "submit":
                Arrays.stream(entities).forEach(entity -> entity.set("status", "B"));
                SaveServiceHelper.save(entities);
                break;
            case "enable":
                Arrays.stream(entities).forEach(entity -> entity.set("enable", "1"));
                SaveServiceHelper.save(entities);
                break;
            case "save":
                SaveServiceHelper.save(entities);
                break;
            case "delete":
                Arrays.stream(entities).forEach(entity -> MemoryStore.get().delete(entityNumber, entity.getLong("id")));
                break;
            case "donothing":
                break;
            // This stub knows only the types submit, enable, save, delete and donothing, so any
            // other type, such as audit or disable, throws here, while the platform runs those
            // operations as well.
            default:
                throw new IllegalArgumentException("unknown operation type " + type);
        }
    }
}
