package kd.sdk.tdc.oatr.reviewobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point for customers: converts the imported original value of a review dimension into
 * the value stored on the review object. A null result keeps the original value.
 */
public interface IDimensionOriginalValueExtendService {

    String dimValueConvertor(DynamicObject dimension, String originalValue);
}
