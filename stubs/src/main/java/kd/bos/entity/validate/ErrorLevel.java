/*
 * Stand-in for the host platform: the level of a validation message. Error and FatalError drop
 * the entity from the operation; Warning does not.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
