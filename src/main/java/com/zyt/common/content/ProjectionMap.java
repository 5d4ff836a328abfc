package com.zyt.common.content;

import java.util.HashMap;

/**
 * Column map for SQLiteQueryBuilder.setProjectionMap: each requested column name maps to the SQL
 * that produces it.
 */
public class ProjectionMap extends HashMap<String, String> {

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        /** Maps column to itself. */
        public Builder add(String column) {
            // Adding the same key again replaces its earlier mapping.
            mMap.put(column, column);
            return this;
        }

        /** Maps alias to "expression AS alias". */
        public Builder add(String alias, String expression) {
            // e.g. add("total", "count(*)") maps "total" to "count(*) AS total", so the result
            // column keeps the requested name.
            mMap.put(alias, expression + " AS " + alias);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
