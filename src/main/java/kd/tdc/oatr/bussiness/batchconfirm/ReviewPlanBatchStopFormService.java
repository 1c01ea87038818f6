package kd.tdc.oatr.bussiness.batchconfirm;

/**
 * Batch confirm of the review plan stop operation.
 */
public class ReviewPlanBatchStopFormService extends BatchConfirmFormService {
}
