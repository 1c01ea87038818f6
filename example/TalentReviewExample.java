/*
 * Seeds a review plan with status A through the HR base helper, runs the start and then the delete
 * operation on it by primary key, and prints what each operation reports. The plan is read back
 * from storage after each operation, so the printed status and presence reflect the stored row and
 * not the local object.
 */
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Does the host's part for a review plan: seeds one, starts it, then tries to delete it, which
 * the plug-ins refuse because only plans waiting to start may be deleted.
 */
public class TalentReviewExample {

    public static void main(String[] args) {
        // The current user must be set before the saves and operations below, which all run in
        // this request context.
        RequestContext.get().setCurrUserId(1L);

        HRBaseServiceHelper plans = new HRBaseServiceHelper("oatr_reviewplan");
        DynamicObject plan = plans.generateEmptyDynamicObject();
        plan.set("number", "RP-2026-01");
        plan.set("name", "2026 talent review");
        plan.set("planstatus", "A");
        plans.save(plan);
        // Read after the save; the one-element array is the primary-key list that both operations
        // act on.
        Object[] pks = {plan.getLong("id")};

        print("start", OperationServiceHelper.executeOperate("start", "oatr_reviewplan", pks, OperateOption.create()));
        // Queried again because the local plan object still holds status A whatever the operation
        // stored.
        System.out.println("plan status now: " + plans.queryOne(plan.getLong("id")).getString("planstatus"));
        print("delete", OperationServiceHelper.executeOperate("delete", "oatr_reviewplan", pks, OperateOption.create()));
        // True here means the delete left the stored row in place.
        System.out.println("plan still stored: " + (plans.queryOne(plan.getLong("id")) != null));
    }

    private static void print(String operation, OperationResult result) {
        System.out.println(operation + ": success=" + result.isSuccess() + ", done for " + result.getSuccessPkIds());
        result.getMessages().forEach(message -> System.out.println("  " + message.getLevel() + ": " + message.getMessage()));
    }
}
