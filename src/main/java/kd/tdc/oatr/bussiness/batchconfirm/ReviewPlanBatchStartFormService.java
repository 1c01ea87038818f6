package kd.tdc.oatr.bussiness.batchconfirm;

/**
 * Batch confirm of the review plan start operation.
 */
public class ReviewPlanBatchStartFormService extends BatchConfirmFormService {
}
