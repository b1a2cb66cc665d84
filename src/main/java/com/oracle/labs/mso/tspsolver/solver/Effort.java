package com.oracle.labs.mso.tspsolver.solver;

/**
 * Search effort: number of restarts and of non-improving kernel rounds per run.
 */
public enum Effort {
  LOW(2, 5),
  MEDIUM(3, 10),
  HIGH(6, 20);

  /**
   * restarts is how many starting tours solve() tries; trials becomes the kernel's numTrials in
   * each improve call.
   */
  final int restarts, trials;

  Effort(int restarts, int trials) {
    this.restarts = restarts;
    this.trials = trials;
  }
}
