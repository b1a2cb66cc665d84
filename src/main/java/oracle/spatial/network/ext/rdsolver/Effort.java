/*
 * Three levels of search effort, each mapped onto the solver library's own effort setting.
 */
package oracle.spatial.network.ext.rdsolver;

public enum Effort {
  LOW,
  MEDIUM,
  HIGH
}
