package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.BatchConfirmFormService;

/**
 * Batch confirm of the review activity end operation.
 */
public class ReviewActivityBatchEndFormService extends BatchConfirmFormService {
}
