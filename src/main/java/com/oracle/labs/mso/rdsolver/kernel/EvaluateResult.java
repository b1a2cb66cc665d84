/*
 * Compares single objective values where larger is better: gte and gt decide improvement, eq
 * decides ties.
 */
package com.oracle.labs.mso.rdsolver.kernel;

import com.oracle.labs.mso.rdsolver.common.RDNumber;

/**
 * Compares solution points by their objective values.
 *
 */
public enum EvaluateResult {
  SINGLE_OBJECTIVE {
    @Override
    public boolean betterPointFoundGte(RDNumber newPt, RDNumber bestPt) {
      // Ties also count here, so an equal value is accepted as no worse.
      return newPt.gte(bestPt);
    }

    @Override
    public boolean betterPointFoundGt(RDNumber newPt, RDNumber bestPt) {
      return newPt.gt(bestPt);
    }

    @Override
    public boolean equalPointFound(RDNumber newPt, RDNumber bestPt) {
      return newPt.eq(bestPt);
    }
  };

  public abstract boolean equalPointFound(RDNumber newPt, RDNumber bestPt);

  public abstract boolean betterPointFoundGt(RDNumber newPt, RDNumber bestPt);

  public abstract boolean betterPointFoundGte(RDNumber newPt, RDNumber bestPt);
}
