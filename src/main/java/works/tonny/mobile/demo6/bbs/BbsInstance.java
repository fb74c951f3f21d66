/*
 * Process-wide holder of forum columns, shared between screens: a list in tab order plus a map
 * keyed by column name, kept in step by setColumns and setColumn. init restores the list from the
 * core cache key "bbs_columns" only when none is held, and save writes the current list back
 * there.
 */
package works.tonny.mobile.demo6.bbs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.Cache;

public class BbsInstance {

    private static List<Column> columns;

    private static Map<String, Column> columnMap = new HashMap<>(); //以name为key

    static {
        Log.info("\n\n\n-------------------------------------\n\n\n");
    }

    public static List<Column> getColumns() {
        return columns;
    }

    public static void setColumns(List<Column> columns) {
        List<Column> oldColumns = BbsInstance.columns;
        if (oldColumns != null) {
            // Create and check flags are copied by position from the previous list, so a column at
            // index 0 that had create=true keeps it after a refresh.
            for (int i = 0; i < oldColumns.size(); i++) {
                columns.get(i).setCreate(oldColumns.get(i).isCreate());
                columns.get(i).setCheck(oldColumns.get(i).isCheck());
            }
        }
        BbsInstance.columns = columns;
        // The map is rebuilt from scratch; if two columns share a name, the later one wins.
        columnMap.clear();

        for (Column column : columns) {
            columnMap.put(column.getName(), column); //为map设置值，便于查找
        }
    }

    public static Column getColumn(String name) {
        return columnMap.get(name);
    }

    public static void setColumn(int index, Column column) {
        columns.set(index, column);
        // Only the new column's name is added, so a replaced column under a different name stays
        // reachable through getColumn.
        columnMap.put(column.getName(), column);
    }

    public static void save() {
        Cache.getCoreInstance().cache("bbs_columns", columns);
    }

    public static void init() {
        if (columns != null && !columns.isEmpty())
            return;
        Object o = Cache.getCoreInstance().getObject("bbs_columns");
        if (o != null) {
            setColumns((List<Column>) o);
        }
    }
}
