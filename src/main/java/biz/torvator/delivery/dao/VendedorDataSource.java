/*
 * Keeps the locally stored seller in usuario.db, so a login can be checked against it and its
 * settings read back. guardarVendedor empties the table before each insert and stores the password
 * only as the hash from hashClave. validarVendedor recomputes that hash for the typed password and
 * matches both user name and hash. open must be called before any other method, since each one
 * uses the database field it sets.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class VendedorDataSource {

	// Database fields
	private SQLiteDatabase database;
	private VendedorHelper dbHelper;
	private String[] allColumns = { VendedorHelper.COLUMN_USUARIO,
			VendedorHelper.COLUMN_CLAVE,
			VendedorHelper.COLUMN_CODIGO,
			VendedorHelper.COLUMN_NOMBRE,
			VendedorHelper.COLUMN_LOGIN,
			VendedorHelper.COLUMN_RENIEC_INTENTOS_MAXIMOS,
			VendedorHelper.COLUMN_PRECISION_GPS,
			VendedorHelper.COLUMN_TIEMPO_EXPIRACION_GPS,
			VendedorHelper.COLUMN_CONFIGURACION};

	public VendedorDataSource(Context context) {
		dbHelper = new VendedorHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Each save replaces whatever seller was stored, so at most one row exists after it returns. A
	 * null clave makes hashClave throw NullPointerException at toCharArray.
	 */
	public void guardarVendedor(VendedorBean registro) {
		dbHelper.onUpgrade(database, 1, 1); //Borrar tabla y crearla de nuevo
		ContentValues values = new ContentValues();
		values.put(VendedorHelper.COLUMN_USUARIO, registro.usuario);
		values.put(VendedorHelper.COLUMN_CLAVE, hashClave(registro.usuario, registro.clave));
		values.put(VendedorHelper.COLUMN_CODIGO, registro.codigo);
		values.put(VendedorHelper.COLUMN_NOMBRE, registro.nombre);
		values.put(VendedorHelper.COLUMN_LOGIN, registro.login);
		values.put(VendedorHelper.COLUMN_RENIEC_INTENTOS_MAXIMOS, registro.reniec_intentos_maximos);
		values.put(VendedorHelper.COLUMN_PRECISION_GPS, registro.precision_gps);
		values.put(VendedorHelper.COLUMN_TIEMPO_EXPIRACION_GPS, registro.tiempo_expiracion_gps);
		values.put(VendedorHelper.COLUMN_CONFIGURACION, registro.configuracionJson);
		database.insert(VendedorHelper.TABLE_NAME, null, values);
	}

	/**
	 * Returns the stored seller only when both the user name and the hash of clave match, and null
	 * otherwise. If several rows matched, the first one read is returned. The returned bean's
	 * clave holds the stored hash, not the typed password.
	 */
	public VendedorBean validarVendedor(String username, String clave) {

		Cursor cursor = database.query(VendedorHelper.TABLE_NAME,
				allColumns,
				VendedorHelper.COLUMN_USUARIO + " = ? and " + VendedorHelper.COLUMN_CLAVE + " = ? ",
				new String[] { username, hashClave(username, clave) }, null, null, null);

	    cursor.moveToFirst();
	    VendedorBean vendedor = null;
	    if (!cursor.isAfterLast()) {	    	
	      vendedor = cursorToVendedor(cursor);
	    }
	    // Make sure to close the cursor
	    cursor.close();	    
	    return vendedor;
	}
	
	/**
	 * The password is stored only as a PBKDF2 hash in hex, salted with the user name, so the
	 * database never holds it in plain text. validarVendedor hashes the typed one the same way.
	 */
	private static String hashClave(String usuario, String clave) {
		try {
			// The salt is the user name behind a fixed prefix, with 10000 iterations and a 256-bit
			// (32-byte) key. Changing any of these makes every saved hash stop matching until the
			// seller is saved again.
			PBEKeySpec spec = new PBEKeySpec(clave.toCharArray(), ("vendedor:" + usuario).getBytes(StandardCharsets.UTF_8), 10000, 256);
			// Signum 1 reads the bytes as a positive number, and toString(16) drops leading zeros,
			// so the hex can be shorter than 64 characters; a key starting with byte 0x0a, for
			// example, starts with "a". Saving and checking both use this same form, so the two
			// stay comparable.
			return new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded()).toString(16);
		} catch (GeneralSecurityException e) {
			// Raised when the algorithm is unavailable or the key spec is rejected. It is rethrown
			// unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the first stored row, or null when the table is empty, without any password check.
	 */
	public VendedorBean getUsuarioRegistrado()
	{
		Cursor cursor = database.query(VendedorHelper.TABLE_NAME,
				allColumns, null,
				null, null, null, null);

		cursor.moveToFirst();
		VendedorBean vendedor = null;
		if (!cursor.isAfterLast()) {			
			vendedor = cursorToVendedor(cursor);
		}
		// Make sure to close the cursor
		cursor.close();
		return vendedor;
	}
	
	/**
	 * Indexes 0 to 8 follow allColumns. The numeric settings are read as strings and parsed
	 * because VendedorHelper declares every column as text. A null in any of them makes parseInt
	 * throw NumberFormatException.
	 */
	private VendedorBean cursorToVendedor(Cursor cursor) {
		VendedorBean usuario = new VendedorBean();
		usuario.usuario = cursor.getString(0);
		usuario.clave = cursor.getString(1);
		usuario.codigo = cursor.getString(2);
		usuario.nombre = cursor.getString(3);
		usuario.login = cursor.getString(4);
		usuario.reniec_intentos_maximos = Integer.parseInt(cursor.getString(5));
		usuario.precision_gps = Integer.parseInt(cursor.getString(6));
		usuario.tiempo_expiracion_gps = Integer.parseInt(cursor.getString(7));
		usuario.configuracionJson = cursor.getString(8);

		return usuario;
	}
	
	/**
	 * Deletes the stored seller by dropping and recreating the table.
	 */
	public void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}
}
