package oracle.spatial.router.ndm;

import oracle.spatial.network.ds.DbDataSource;

/**
 * Reads the trucking user data of a partition from the trucking BLOB table
 * ROUTER_TRUCKING_DATA (or TRUCKING_USER_DATA), as RouterUserDataIO does.
 */
public class TruckingUserDataIO extends RouterUserDataIO {
  private String truckingTableName;

  /**
   * categoryCount is not passed on. The table name stays null when findTable finds neither table.
   */
  public TruckingUserDataIO(DbDataSource dataSource, int categoryId, int categoryCount) {
    this(dataSource, categoryId,
         CountryBorderUserDataIO.findTable(dataSource, "ROUTER_TRUCKING_DATA", "TRUCKING_USER_DATA"));
  }

  private TruckingUserDataIO(DbDataSource dataSource, int categoryId, String truckingTableName) {
    super(dataSource, categoryId, truckingTableName);
    this.truckingTableName = truckingTableName;
  }

  /**
   * False when no trucking table was found, in which case no trucking user data can be read.
   */
  public boolean userDataExists() {
    return truckingTableName != null;
  }
}
