package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.BatchConfirmFormService;

/**
 * Batch confirm of the review activity start operation.
 */
public class ReviewActivityBatchStartFormService extends BatchConfirmFormService {
}
