package com.quanoria.uv.amf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "RecordSet" class. RecordSets should be in the following format:
 * <pre>
 * "RecordSet", // :String
 * {
 *   "serverInfo",
 *   {
 *     "serviceName", // :String,
 *     "id", // :String / :Number
 *     "version", // :Number,
 *     "columnNames", // :Array -&gt; :Strings
 *     "totalCount", // :Number,
 *     "cursor", // :Number,
 *     "initialData", // :Array -&gt; [ [ :Array -&gt; row data ], [], ... ]
 *   }
 * }
 * </pre>
 */
public final class RecordSet implements Serializable {
    /**
     * RecordSet class name
     */
    public static final String CLASS_NAME = "RecordSet";
    /**
     * Server info entry name
     */
    public static final String SERVER_INFO = "serverInfo";

    /**
     * ID property entry name
     */
    public static final String ID = "id";
    /**
     * Total count property entry name
     */
    public static final String TOTAL_COUNT = "totalCount";
    /**
     * Initial data property entry name
     */
    public static final String INITIAL_DATA = "initialData";
    /**
     * Rows property entry name
     */
    public static final String ROWS = "rows";
    /**
     * Cursor property entry name
     */
    public static final String CURSOR = "cursor";
    /**
     * Service name property entry name
     */
    public static final String SERVICE_NAME = "serviceName";
    /**
     * Column names property entry name
     */
    public static final String COLUMN_NAMES = "columnNames";
    /**
     * Version property entry name
     */
    public static final String VERSION = "version";
    /**
     * Service name ("serviceName") string value
     */
    private String serviceName = null;
    /**
     * ID ("id") value
     */
    private Object id = null;
    /**
     * Version ("version") number
     */
    private int version = 0;
    /**
     * Column names ("columnNames") array
     */
    private List<String> columns = null;
    /**
     * Total count ("totalCount") number
     */
    private int totalCount = 0;
    /**
     * Cursor ("cursor") number
     */
    private int cursor = 0;
    /**
     * Data ("initialData") array (rows -&gt; row -&gt; columns)
     */
    private List<List<Object>> data = null;

    /**
     * "Fetching" mode property values: ondemand, fetchall, page.
     */
    public static final class FetchingMode {

        /**
         * On-demand fetching mode.
         */
        public static final String ON_DEMAND = "ondemand";
        /**
         * Fetch-all mode.
         */
        public static final String ALL = "fetchall";
        /**
         * Fetch-page mode.
         */
        public static final String PAGE = "page";

        // -------------------------------------------------------------------------
        //
        // Private constructors
        //
        // -------------------------------------------------------------------------
        private FetchingMode() {
            // inhibit instantiation
        }
    }

    /**
     * Fills RecordSet object from a map object.
     *
     * @param dst RecordSet object
     * @param src a map object
     * @return RecordSet object
     */
    public static RecordSet toRecordSet(RecordSet dst, Map<String, Object> src) {
        // If serverInfo is missing or not a map, dst is returned unchanged.
        final Object value = src.get(RecordSet.SERVER_INFO);

        if ((value != null) && (value instanceof Map)) {
            // "serverInfo" = {}
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Map<String, Object> serverInfo = (Map) value;

            // Values are cast as stored. A wrong type throws ClassCastException, and only Integer
            // is accepted for the numbers. A missing version, totalCount or cursor unboxes null
            // and throws NullPointerException, leaving dst partly filled.
            dst.setServiceName((String) serverInfo.get(RecordSet.SERVICE_NAME));
            dst.setId(serverInfo.get(RecordSet.ID));
            dst.setVersion((Integer) serverInfo.get(RecordSet.VERSION));
            // These list casts are unchecked, so wrong element types fail only later, where the
            // elements are used.
            dst.setColumns((List<String>) serverInfo.get(RecordSet.COLUMN_NAMES));
            dst.setTotalCount((Integer) serverInfo.get(RecordSet.TOTAL_COUNT));
            dst.setCursor((Integer) serverInfo.get(RecordSet.CURSOR));
            dst.setData((List<List<Object>>) serverInfo.get(RecordSet.INITIAL_DATA));
        }

        return dst;
    }

    /**
     * Converts RecordSet object to a map object.
     *
     * @param src RecordSet object
     * @return a map object
     */
    public static Map<String, Object> toObject(RecordSet src) {
        // This builds the same nesting under "serverInfo" that toRecordSet reads, so
        // toRecordSet(dst, toObject(src)) restores every field. The int values are boxed as
        // Integer, matching the casts there. The lists are stored by reference, not copied. A null
        // src throws NullPointerException.
        final Map<String, Object> serverInfo = new HashMap<String, Object>();
        serverInfo.put(RecordSet.SERVICE_NAME, src.getServiceName());
        serverInfo.put(RecordSet.ID, src.getId());
        serverInfo.put(RecordSet.VERSION, src.getVersion());
        serverInfo.put(RecordSet.COLUMN_NAMES, src.getColumns());
        serverInfo.put(RecordSet.TOTAL_COUNT, src.getTotalCount());
        serverInfo.put(RecordSet.CURSOR, src.getCursor());
        serverInfo.put(RecordSet.INITIAL_DATA, src.getData());

        final Map<String, Object> dst = new HashMap<String, Object>();
        dst.put(RecordSet.SERVER_INFO, serverInfo);

        return dst;
    }

    /**
     * Converts RecordSet object to a class object.
     *
     * @param src RecordSet object
     * @return a class object
     */
    public static ClassObject toClassObject(RecordSet src) {
        // ClassObject copies only the outer map. The nested serverInfo map and the lists are still
        // shared with src.
        return new ClassObject(RecordSet.CLASS_NAME, RecordSet.toObject(src));
    }

    // -------------------------------------------------------------------------
    //
    // Properties
    //
    // -------------------------------------------------------------------------
    /**
     * Returns value of the column names ("columnNames") array.
     *
     * @return value of the column names
     */
    public final List<String> getColumns() {
        // This returns the stored list itself, so changes made through it alter this RecordSet.
        return this.columns;
    }

    /**
     * Sets value of the column names ("columnNames") array.
     *
     * @param columns value of the column names
     */
    public final void setColumns(List<String> columns) {
        this.columns = columns;
    }

    /**
     * Returns value of the cursor ("cursor") number.
     *
     * @return value of the cursor
     */
    public final int getCursor() {
        return this.cursor;
    }

    /**
     * Sets value of the cursor ("cursor") number.
     *
     * @param cursor value of the cursor
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /**
     * Returns value of the data ("initialData") array.
     *
     * @return value of the data
     */
    public final List<List<Object>> getData() {
        // The rows are returned by reference. Each inner list holds one row's values, in the order
        // of the column names.
        return this.data;
    }

    /**
     * Sets value of the initial data ("initialData") array.
     *
     * @param data value of the initial data
     */
    public final void setData(List<List<Object>> data) {
        this.data = data;
    }

    /**
     * Returns value of the id ("id") number/string.
     *
     * @return value of the id
     */
    public final Object getId() {
        return this.id;
    }

    /**
     * Sets value of the id ("id") number/string.
     *
     * @param id value of the id
     */
    public final void setId(Object id) {
        this.id = id;
    }

    /**
     * Returns value of the service name ("serviceName") string.
     *
     * @return value of the service name
     */
    public final String getServiceName() {
        return this.serviceName;
    }

    /**
     * Sets value of the service name ("serviceName") string.
     *
     * @param serviceName value of the service name
     */
    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns value of the total count ("totalCount") number.
     *
     * @return value of the total count
     */
    public final int getTotalCount() {
        return this.totalCount;
    }

    /**
     * Sets value of the total count ("totalCount") number.
     *
     * @param totalCount value of the total count
     */
    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns value of the version ("version") number.
     *
     * @return value of the version
     */
    public final int getVersion() {
        return this.version;
    }

    /**
     * Sets value of the version ("version") number.
     *
     * @param version value of the version
     */
    public final void setVersion(int version) {
        this.version = version;
    }
}
