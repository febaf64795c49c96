package com.zalrolin.nix.db.ormlite;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * Base DAO adding a bulk delete to the ORMLite implementation.
 */
public class NixOL_BaseDao<T, ID> extends BaseDaoImpl<T, ID>
{
    /**
     * Methods
     */
    protected NixOL_BaseDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    protected NixOL_BaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    protected NixOL_BaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Deletes every row of this DAO's own table (the table config's name, when given) but keeps
     * the table itself.
     */
    public void deleteAll() throws SQLException {
        deleteBuilder().delete();
    }

}//end NixOL_BaseDao
