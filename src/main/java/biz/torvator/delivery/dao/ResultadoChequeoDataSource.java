/*
 * Wraps the resultado_chequeo table. open must be called first to set the writable database that
 * every other method uses. After that, the callers can read all check results, insert one at a
 * time, or empty the table. Rows map to ResultadoChequeoBean in allColumns order, and close
 * releases the helper's database.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ResultadoChequeoDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ResultadoChequeoHelper dbHelper;
	private String[] allColumns = { ResultadoChequeoHelper.COLUMN_CODIGO,
			ResultadoChequeoHelper.COLUMN_NOMBRE};

	public ResultadoChequeoDataSource(Context context) {
		dbHelper = new ResultadoChequeoHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns every row, with no filter and no ORDER BY, so the order is not specified. An empty
	 * table gives an empty list, because moveToFirst leaves the cursor already after the last row.
	 */
	public ArrayList<ResultadoChequeoBean> getResultadosChequeo() {

		ArrayList<ResultadoChequeoBean> list = new ArrayList<ResultadoChequeoBean>();

		Cursor cursor = database.query(ResultadoChequeoHelper.TABLE_NAME,
				allColumns, null,
				null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ResultadoChequeoBean bean = cursorToResultadoChequeo(cursor);
			list.add(bean);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return list;
	}
	
	/**
	 * Appends a row without checking for an existing codigo, so saving the same result twice
	 * stores it twice.
	 */
	public void guardarResultadoChequeo(ResultadoChequeoBean registro) {
		ContentValues values = new ContentValues();
		values.put(ResultadoChequeoHelper.COLUMN_CODIGO, registro.codigo);
		values.put(ResultadoChequeoHelper.COLUMN_NOMBRE, registro.nombre);
		database.insert(ResultadoChequeoHelper.TABLE_NAME, null, values);
	}

	/**
	 * Empties the table by reusing the helper's drop-and-recreate upgrade; it needs open to have
	 * been called first.
	 */
	public void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}
	
	/**
	 * Column indexes 0 and 1 follow allColumns: codigo, then nombre.
	 */
	private ResultadoChequeoBean cursorToResultadoChequeo(Cursor cursor) {
		ResultadoChequeoBean resultadoChequeo = new ResultadoChequeoBean();
		resultadoChequeo.codigo = cursor.getString(0);
		resultadoChequeo.nombre = cursor.getString(1);
		
		return resultadoChequeo;
	}
}
