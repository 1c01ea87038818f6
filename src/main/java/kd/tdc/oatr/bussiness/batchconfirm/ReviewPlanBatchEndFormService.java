package kd.tdc.oatr.bussiness.batchconfirm;

/**
 * Batch confirm of the review plan end operation.
 */
public class ReviewPlanBatchEndFormService extends BatchConfirmFormService {
}
