/*
 * Mutable holder for one schema object's name, type, SQL and foreign key count.
 */
package db.products.schema;

public final class SchemaEntry {
    public int foreignKeyCount;
    public String name;
    public String sql;
    public String type;
}
