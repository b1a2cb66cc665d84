package oracle.spatial.network.lod;

/**
 * A rows x columns matrix of values (pairwise costs or paths); a null entry
 * means no value.
 */
public class Matrix<T> {
  /**
   * Stored as Object because Java cannot create a generic array; get casts unchecked.
   */
  private final Object[][] values;

  public Matrix(int rows, int columns) {
    values = new Object[rows][columns];
  }

  public int getRowDimension() {
    return values.length;
  }

  public int getColumnDimension() {
    // A matrix built with no rows reports 0 columns, whatever column count was asked for.
    return values.length == 0 ? 0 : values[0].length;
  }

  @SuppressWarnings("unchecked")
  public T get(int row, int column) {
    return (T) values[row][column];
  }

  public void set(int row, int column, T value) {
    values[row][column] = value;
  }
}
