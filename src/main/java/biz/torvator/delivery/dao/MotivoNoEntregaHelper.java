/*
 * Creates one motivo_no_entrega table with three nullable text columns and no key, in its own
 * database file. Any change of DATABASE_VERSION drops and recreates the table with no rows carried
 * over. MotivoNoEntregaDataSource.borrarTabla calls onUpgrade directly to get the same effect and
 * clear every row. PREPARED_INSERT lists the columns in the same order as the create statement,
 * one placeholder each.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MotivoNoEntregaHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "motivo_no_entrega";

	public static final String COLUMN_CODIGO = "codigo";
	public static final String COLUMN_NOMBRE = "nombre";
	public static final String COLUMN_ES_BIOMETRICO = "es_biometrico";

	private static final String DATABASE_NAME = "motivo_no_entrega.db";
	private static final int DATABASE_VERSION = 3;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not EXISTS  "
			+ TABLE_NAME + "(" + COLUMN_CODIGO + " text  null, "
			+ COLUMN_NOMBRE + " text  null, "
			+ COLUMN_ES_BIOMETRICO + " text  null)";

	protected static final String PREPARED_INSERT = "INSERT INTO " + TABLE_NAME
			+ " (" + COLUMN_CODIGO + ", " + COLUMN_NOMBRE + ", "
			+ COLUMN_ES_BIOMETRICO + ") VALUES(?, ?, ?)";

	public MotivoNoEntregaHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
