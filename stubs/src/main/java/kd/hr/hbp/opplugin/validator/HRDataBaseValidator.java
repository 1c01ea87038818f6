/*
 * Stand-in for the host platform: the base of the HR validators; it checks nothing of its own.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
