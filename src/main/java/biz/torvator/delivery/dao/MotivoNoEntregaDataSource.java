/*
 * Reads and writes rows of the motivo_no_entrega table through MotivoNoEntregaHelper, turning each
 * row into a MotivoNoEntregaBean. open must run before any other method, since database stays null
 * until it does. borrarTabla empties the table by calling the helper's drop-and-recreate upgrade
 * directly.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MotivoNoEntregaDataSource {

	private MotivoNoEntregaHelper dbHelper;
	private SQLiteDatabase database;
	private String[] allColumns = { MotivoNoEntregaHelper.COLUMN_CODIGO, MotivoNoEntregaHelper.COLUMN_NOMBRE,MotivoNoEntregaHelper.COLUMN_ES_BIOMETRICO };

	public MotivoNoEntregaDataSource(Context context) {
		dbHelper = new MotivoNoEntregaHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * On an empty table moveToFirst fails and isAfterLast is then true, so an empty list comes
	 * back; with no ORDER BY, rows arrive in whatever order SQLite returns.
	 */
	public ArrayList<MotivoNoEntregaBean> getMotivos() {
		ArrayList<MotivoNoEntregaBean> motivos = new ArrayList<MotivoNoEntregaBean>();
		Cursor cursor = database.query(MotivoNoEntregaHelper.TABLE_NAME,allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MotivoNoEntregaBean motivo = cursorToMotivo(cursor);
			motivos.add(motivo);
			cursor.moveToNext();
		}
		cursor.close();
		return motivos;
	}

	public void guardarMotivo(MotivoNoEntregaBean motivo) {
		ContentValues values = new ContentValues();
		values.put(MotivoNoEntregaHelper.COLUMN_CODIGO, motivo.codigo);
		values.put(MotivoNoEntregaHelper.COLUMN_NOMBRE, motivo.nombre);
		values.put(MotivoNoEntregaHelper.COLUMN_ES_BIOMETRICO, motivo.es_biometrico);
		// The table has no key, so saving the same codigo twice stores two rows.
		database.insert(MotivoNoEntregaHelper.TABLE_NAME, null, values);
	}

	public void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}

	/**
	 * Indices follow allColumns: 0 is codigo, 1 is nombre, 2 is es_biometrico.
	 */
	private MotivoNoEntregaBean cursorToMotivo(Cursor cursor) {
		MotivoNoEntregaBean motivo = new MotivoNoEntregaBean();
		motivo.codigo = cursor.getString(0);
		motivo.nombre = cursor.getString(1);
		motivo.es_biometrico = cursor.getString(2);
		return motivo;
	}

}
