package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 复核对象新增
 */
public class ReviewObjectNewOp extends HRDataBaseOp {

}
