/*
 * Holds a label, an id and a total. loadFromStrings() takes all three from a string array,
 * loadWithTotal() takes the label and id from the array and the total from its argument, and
 * reset() clears the id and label and sets a new total. An id or total that is missing or not a
 * number becomes -1.
 */
package com.sonyericsson.meta_data;

/**
 * Record holding a label, an id and a total parsed from strings.
 */
public final class StatsRecord {
  private int id = -1;
  private int total;
  private String label = null;

  public StatsRecord(String value) {
    total = -1;
  }

  public final void reset(String name, int unusedId, int newTotal) {
    id = -1;
    total = newTotal;
    label = null;
  }

  /**
   * Needs at least three entries; otherwise the fields are left unchanged. For example,
   * ["Rock","7","x"] gives id 7 and total -1.
   */
  public final void loadFromStrings(String[] values) {
    if(values.length < 3) {
      return;
    }

    label = values[0];
    if(values[1] == null) {
      id = -1;
    } else {
      try {
        id = Integer.parseInt(values[1]);
      } catch (Exception e) {
        id = -1;
      }
    }

    if(values[2] == null) {
      total = -1;
    } else {
      try {
        total = Integer.parseInt(values[2]);
      } catch (Exception e) {
        total = -1;
      }
    }

  }

  /**
   * Needs at least two entries; the id is parsed by the same rules as in loadFromStrings().
   */
  public final void loadWithTotal(String[] values, int newTotal) {
    if(values.length < 2) {
      return;
    }

    label = values[0];
    if(values[1] == null) {
      id = -1;
    } else {
      try {
        id = Integer.parseInt(values[1]);
      } catch (Exception e) {
        id = -1;
      }
    }

    total = newTotal;
  }

  public final int getId() {
    return id;
  }

  public final int getTotal() {
    return total;
  }

  public final void setTotal(int newTotal) {
    total = newTotal;
  }

  public final String getLabel() {
    return label;
  }
}
