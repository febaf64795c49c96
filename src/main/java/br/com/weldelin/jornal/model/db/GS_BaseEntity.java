/*
 * Entities supply their DAO through dao(), and update, create, createOrUpdate and delete each pass
 * this entity to that DAO, letting any SQLException reach the caller.
 */
package br.com.weldelin.jornal.model.db;

import com.zalrolin.nix.db.ormlite.NixOL_BaseDao;
import com.zalrolin.nix.db.ormlite.NixOL_BaseEntity;

import java.sql.SQLException;

public abstract class GS_BaseEntity extends NixOL_BaseEntity {

	public abstract NixOL_BaseDao dao();

	public void update() throws SQLException{
		dao().update(this);
	}

	public void create() throws SQLException{
		dao().create(this);
	}

	public void createOrUpdate() throws SQLException{
		dao().createOrUpdate(this);
	}

	public void delete() throws SQLException{
		dao().delete(this);
	}
}
