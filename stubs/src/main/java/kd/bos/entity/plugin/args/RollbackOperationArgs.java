/*
 * Stand-in for the host platform: the event of a transaction that failed.
 */
package kd.bos.entity.plugin.args;

public class RollbackOperationArgs {
}
