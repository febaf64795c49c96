/*
 * Abstract DAO base for the app's entities that adds nothing of its own: each of its three
 * constructors passes its arguments unchanged to NixOL_BaseDao, and any SQLException propagates to
 * the caller.
 */
package br.com.weldelin.jornal.model.db;

import com.zalrolin.nix.db.ormlite.NixOL_BaseDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public abstract class GS_BaseDao<T,ID> extends NixOL_BaseDao<T,ID> {

	public GS_BaseDao(Class<T> dataClass) throws SQLException {
		super(dataClass);
	}

	public GS_BaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public GS_BaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
}
