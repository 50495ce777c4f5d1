/*
 * Describes one database table column and renders it as a column definition for a CREATE TABLE
 * statement. Every constructor goes through setContent. Unless told otherwise, a column is
 * nullable, is not a primary key and has no default. toDbCreationString joins the name, the SQL
 * type name and the optional constraints.
 */
package com.tortavia.clingsdk.model;

public class ClingDbTableColumnModel {
  /**
   * Type codes that rowTypeName maps to SQL type names; any other code falls back to Integer.
   */
  public static final int ROW_TYPE_INTEGER = 0x0;
  public static final int ROW_TYPE_LONG = 0x1;
  public static final int ROW_TYPE_FLOAT = 0x2;
  public static final int ROW_TYPE_DOUBLE = 0x3;
  public static final int ROW_TYPE_STRING = 0x4;

  public String mstrRowName;
  public int mnRowType;
  public boolean mbPrimaryKey;
  public boolean mbNullable;
  public String mstrDefaultValue;


  // DB table column constructor
  public ClingDbTableColumnModel(String rowName, int rowType) {
    // Two-argument form: nullable, not a primary key, no default.
    setContent(rowName, rowType, false, true, null);
  }

  public ClingDbTableColumnModel(String rowName, int rowType, boolean isPrimary) {
    setContent(rowName, rowType, isPrimary, true, null);
  }

  public ClingDbTableColumnModel(String rowName, int rowType, String defValue) {
    setContent(rowName, rowType, false, true, defValue);
  }

  /**
   * This is the only short form that can make a column NOT NULL.
   */
  public ClingDbTableColumnModel(String rowName, int rowType, boolean isPrimary, boolean isNullable) {
    setContent(rowName, rowType, isPrimary, isNullable, null);
  }

  public ClingDbTableColumnModel(String rowName, int rowType, boolean isPrimary, boolean isNullable, String defValue) {
    setContent(rowName, rowType, isPrimary, isNullable, defValue);
  }

  public void setContent(String name, int type, boolean isPrimary, boolean isNullable, String defValue) {
    mstrRowName = name;
    mnRowType = type;
    mbPrimaryKey = isPrimary;
    mbNullable = isNullable;
    mstrDefaultValue = defValue;
  }

  /**
   * Maps a type code to its SQL name. For example, 4 gives Varchar, and an unknown code such as 9
   * gives Integer.
   */
  static String rowTypeName(int rowType) {
    String strType = "Integer";

    switch (rowType) {
      case ROW_TYPE_INTEGER:
        strType = "Integer";
        break;
      case ROW_TYPE_LONG:
        strType = "Long";
        break;
      case ROW_TYPE_FLOAT:
        strType = "Float";
        break;
      case ROW_TYPE_DOUBLE:
        strType = "Double";
        break;
      case ROW_TYPE_STRING:
        strType = "Varchar";
        break;
      default:
        strType = "Integer";
        break;
    }

    return strType;
  }

  public String getDbRowTypeString() {
    return rowTypeName(mnRowType);
  }

  public String toDbCreationString() {
    String sql = null;

    // A null or empty name returns null, so such a column yields no definition.
    if (mstrRowName != null && mstrRowName.length() > 0) {
      StringBuilder builder = new StringBuilder();
      builder.append(mstrRowName);
      builder.append(" ");
      builder.append(getDbRowTypeString());

      // Constraints are appended in a fixed order: NOT NULL, then PRIMARY KEY, then DEFAULT. For
      // example, name id, type 1, primary and not nullable gives "id Long NOT NULL PRIMARY KEY".
      if (!mbNullable) {
        builder.append(" ");
        builder.append("NOT NULL");
      }
      if (mbPrimaryKey) {
        builder.append(" ");
        builder.append("PRIMARY KEY");
      }
      if (mstrDefaultValue != null) {
        builder.append(" ");
        builder.append("DEFAULT " + mstrDefaultValue);    // TODO: simple solution, need improvement when type is varchar
      }

      sql = builder.toString();

    }
    return sql;
  }
}
