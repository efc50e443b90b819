/*
 * Stand-in for the host platform's database access, over one JDBC connection (H2 in Oracle
 * mode here). Rows are HashMaps keyed by upper-case column label, with String values.
 */
package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HiDataBaseUtil {

    private final Connection conn;

    public HiDataBaseUtil(Connection conn) {
        this.conn = conn;
    }

    public List execQuery(String sql) throws HiException {
        return execQueryBind(sql, new String[0]);
    }

    public List execQueryBind(String sql, String[] args) throws HiException {
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new HiException(e);
        }
    }

    public HashMap readRecord(String sql) throws HiException {
        return readRecordBind(sql, new String[0]);
    }

    /** The first row, or an empty map. */
    public HashMap readRecordBind(String sql, String[] args) throws HiException {
        List rows = execQueryBind(sql, args);
        return rows.isEmpty() ? new HashMap() : (HashMap) rows.get(0);
    }

    public int execUpdate(String sql) throws HiException {
        return execUpdateBind(sql, new String[0]);
    }

    public int execUpdate(String sql, List<String> args) throws HiException {
        return execUpdateBind(sql, args);
    }

    public int execUpdateBind(String sql, List<String> args) throws HiException {
        return execUpdateBind(sql, args.toArray(new String[0]));
    }

    public int execUpdateBind(String sql, String[] args) throws HiException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new HiException(e);
        }
    }

    private PreparedStatement prepare(String sql, String[] args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setString(i + 1, args[i]);
        return ps;
    }
}
