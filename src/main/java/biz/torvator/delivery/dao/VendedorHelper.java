/*
 * Defines the vendedor table in usuario.db, with every column, the numeric settings included,
 * declared as text. SQLiteOpenHelper runs onCreate on the first open and onUpgrade when
 * DATABASE_VERSION changes. onUpgrade simply drops and recreates the table, losing the stored
 * seller. VendedorDataSource also calls onUpgrade directly to empty the table before each save.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VendedorHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "vendedor";		
	public static final String COLUMN_USUARIO = "usuario";
	public static final String COLUMN_CLAVE = "clave";
	public static final String COLUMN_CODIGO = "codigo";
	public static final String COLUMN_NOMBRE = "nombre";
	public static final String COLUMN_LOGIN = "login";
	/**
	 * Stored as text: VendedorDataSource puts an int here, which the column's TEXT affinity saves
	 * as text (200 becomes "200"), and it parses the value back with Integer.parseInt.
	 */
	public static final String COLUMN_RENIEC_INTENTOS_MAXIMOS = "reniec_intentos_maximos";
	public static final String COLUMN_PRECISION_GPS = "precision_gps";
	public static final String COLUMN_TIEMPO_EXPIRACION_GPS = "tiempo_expiracion_gps";
	public static final String COLUMN_CONFIGURACION = "configuracion";
	
	private static final String DATABASE_NAME = "usuario.db";
	/**
	 * Changing this value wipes the stored seller on the next open, so validarVendedor finds no
	 * match until a seller is saved again.
	 */
	private static final int DATABASE_VERSION = 7;
	
	// Creacion de la tabla
	private static final String DATABASE_CREATE =
			"create table if not EXISTS  "
					+ TABLE_NAME + "(" 
					
					+ COLUMN_USUARIO + " text "
					+ " null, " 					
					+ COLUMN_CLAVE + " text "
					+ " null, " 					
					+ COLUMN_CODIGO + " text "
					+ " null, " 					
					+ COLUMN_NOMBRE + " text "
					+ " null, " 					
					+ COLUMN_LOGIN + " text "
					+ " null, " 					
					+ COLUMN_RENIEC_INTENTOS_MAXIMOS + " text "
					+ " null, " 					
					+ COLUMN_PRECISION_GPS + " text "
					+ " null, " 					
					+ COLUMN_TIEMPO_EXPIRACION_GPS + " text "
					+ " null, " 					
					+ COLUMN_CONFIGURACION + " text "
					+ " null" 					
					+ ") ";
		
	/**
	 * Lists the nine columns in the same order as DATABASE_CREATE and
	 * VendedorDataSource.allColumns, with one placeholder for each.
	 */
	protected static final String PREPARED_INSERT = "INSERT INTO "+ TABLE_NAME + " ("+
			                                                                          COLUMN_USUARIO+ ", "+
                            														      COLUMN_CLAVE+ ", "+
                            														      COLUMN_CODIGO+ ", "+
                            														      COLUMN_NOMBRE+ ", "+
                            														      COLUMN_LOGIN+", "+
                            														      COLUMN_RENIEC_INTENTOS_MAXIMOS+", "+
                            														      COLUMN_PRECISION_GPS+", "+
                            														      COLUMN_TIEMPO_EXPIRACION_GPS+", "+
                            														      COLUMN_CONFIGURACION+
			                                                                           ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The file is not opened until getWritableDatabase is called, as VendedorDataSource.open does.
	 */
	public VendedorHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// IF NOT EXISTS lets this run again after the DROP in onUpgrade without error.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version numbers are ignored, which is why VendedorDataSource can pass 1 and 1 to
		// clear the table. Turning this into a migration would change what guardarVendedor and
		// borrarTabla do.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}	
}
