/*
 * Creates the resultado_chequeo table, with text columns codigo and nombre, in its own
 * resultado_chequeo.db file, and rebuilds it empty on any version change.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResultadoChequeoHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "resultado_chequeo";
	public static final String COLUMN_CODIGO = "codigo";
	public static final String COLUMN_NOMBRE = "nombre";

	private static final String DATABASE_NAME = "resultado_chequeo.db";
	/**
	 * Raising this value erases the stored results on the next open.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Creacion de la tabla
	private static final String DATABASE_CREATE =
			"create table if not EXISTS  "
					+ TABLE_NAME + "(" 
					+ COLUMN_CODIGO + " text "
					+ " null, " 
					+ COLUMN_NOMBRE + " text "
					+ " null" 
					+ ")";
	
	protected static final String PREPARED_INSERT = "INSERT INTO "+ TABLE_NAME + " (codigo, nombre) VALUES(?, ?)";

	public ResultadoChequeoHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops and recreates the table whatever the versions are.
	 * ResultadoChequeoDataSource.borrarTabla also calls this directly to empty the table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}	
}
