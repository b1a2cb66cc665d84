/*
 * Builds a conjunction of network constraints as an anonymous LODNetworkConstraint that captures
 * the given array and forwards each call to its members in array order. Satisfaction needs every
 * member, partial expansion needs any member, and counts and categories are combined across
 * members.
 */
package oracle.spatial.network.lod;

/**
 * Combines network constraints.
 */
public class ConstraintOperator {

  /**
   * Returns a constraint satisfied when all the given ones are.
   */
  public static LODNetworkConstraint and(final LODNetworkConstraint[] constraints) {
    return new LODNetworkConstraint() {
      public boolean isSatisfied(LODAnalysisInfo info) {
        // Stops at the first unsatisfied member, so later members are not consulted for this info;
        // an empty array is always satisfied.
        for (LODNetworkConstraint c : constraints)
          if (!c.isSatisfied(info))
            return false;
        return true;
      }

      public int getNumberOfUserObjects() {
        // The count is the sum over all members.
        int n = 0;
        for (LODNetworkConstraint c : constraints)
          n += c.getNumberOfUserObjects();
        return n;
      }

      public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
        // A node counts as partially expanded as soon as any single member reports it.
        for (LODNetworkConstraint c : constraints)
          if (c.isCurrentNodePartiallyExpanded(info))
            return true;
        return false;
      }

      public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
        for (LODNetworkConstraint c : constraints)
          if (c.isNextNodePartiallyExpanded(info))
            return true;
        return false;
      }

      public int[] getUserDataCategories() {
        // The TreeSet merges member categories sorted and without duplicates and skips members
        // that report null, so the result is never null.
        java.util.TreeSet<Integer> cats = new java.util.TreeSet<Integer>();
        for (LODNetworkConstraint c : constraints)
          if (c.getUserDataCategories() != null)
            for (int cat : c.getUserDataCategories())
              cats.add(cat);
        return cats.stream().mapToInt(Integer::intValue).toArray();
      }

      public void reset() {
        // Per-search state is cleared in every member.
        for (LODNetworkConstraint c : constraints)
          c.reset();
      }

      public void setNetworkAnalyst(NetworkAnalyst analyst) {
        for (LODNetworkConstraint c : constraints)
          c.setNetworkAnalyst(analyst);
      }
    };
  }
}
