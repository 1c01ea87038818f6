/*
 * Stand-in for the host platform: the base of the validators an operation runs on its entities.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.ValidationMessage;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private String operateKey;
    private final List<ValidationMessage> messages = new ArrayList<>();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new ValidationMessage(dataEntity.getBillPkId(), message, level));
        if (level != ErrorLevel.Warning) {
            failed.add(dataEntity);
        }
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public List<ValidationMessage> getMessages() {
        return messages;
    }

    /** The entities that got an Error or FatalError message. */
    public List<ExtendedDataEntity> getFailedEntities() {
        return failed;
    }
}
