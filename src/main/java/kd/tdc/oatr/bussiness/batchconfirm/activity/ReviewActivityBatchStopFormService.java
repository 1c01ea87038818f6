package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.BatchConfirmFormService;

/**
 * Batch confirm of the review activity stop operation.
 */
public class ReviewActivityBatchStopFormService extends BatchConfirmFormService {
}
