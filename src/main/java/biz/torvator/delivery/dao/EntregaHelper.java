/*
 * Defines the schema of the local entrega table and fills its 42-column insert by position, either
 * from a SOAP order record or from an EntregaBean. SQLiteOpenHelper runs onCreate when the file is
 * first opened. Any change of DATABASE_VERSION runs onUpgrade, which drops the table and builds it
 * again without carrying rows over. Both static bind methods address parameters only by index, so
 * their numbering must stay in step with the column list in PREPARED_INSERT. The SOAP path sets
 * the starting status pair from server flags and leaves the position, photo, identity check and
 * error fields empty.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.ksoap2.serialization.SoapObject;

public class EntregaHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_NAME = "entrega";
	
	/**
	 * These names are also used by RegistroEventoDataSource to query and update its own table, so
	 * renaming one here changes the column it targets there too.
	 */
	public static final String COLUMN_COMPANIA = "compania";
	public static final String COLUMN_TIPO = "tipo";
	public static final String COLUMN_ORDEN = "orden";
	public static final String COLUMN_RECOJO = "recojo";
	public static final String COLUMN_OTROS = "otros";
	public static final String COLUMN_NRO_PEDIDO = "nro_pedido";
	public static final String COLUMN_CLIENTE = "cliente";
	public static final String COLUMN_DIRECCION = "direccion";
	public static final String COLUMN_PAQUETES = "paquetes";
	public static final String COLUMN_CARGA = "carga";
	public static final String COLUMN_ZONA = "zona";
	public static final String COLUMN_LATITUD = "latitud";
	public static final String COLUMN_LONGITUD = "longitud";
	public static final String COLUMN_FECHA_ACTUALIZACION = "fecha_actualizacion";
	public static final String COLUMN_RUTA_FOTOS = "ruta_fotos";
	public static final String COLUMN_DATOS_ADICIONALES = "datos_adicionales";
	public static final String COLUMN_MOTIVO_NO_ENTREGA = "motivo_no_entrega";
	public static final String COLUMN_CODIGO_USUARIO = "cod_usuario";
	public static final String COLUMN_ESTADO = "estado";
	public static final String COLUMN_ESTADO_ENVIADO = "estado_enviado";
	public static final String COLUMN_DESTINO_LATITUD = "destino_latitud";
	public static final String COLUMN_DESTINO_LONGITUD = "destino_longitud";
	public static final String COLUMN_ESTOY_EN_PUERTA = "estoy_en_puerta";
	public static final String COLUMN_CONTACTO = "contacto";
	public static final String COLUMN_CHEQUEO_HABILITAR = "chequeo_habilitar";
	public static final String COLUMN_CHEQUEO_OBLIGATORIO = "chequeo_obligatorio";
	public static final String COLUMN_BIOMETRICA_HABILITAR = "biometrica_habilitar";
	public static final String COLUMN_BIOMETRICA_OBLIGATORIO = "biometrica_obligatorio";
	public static final String COLUMN_SELECCION_GRUPAL = "seleccion_grupal";
	public static final String COLUMN_RESULTADO_CODCHEQUEO = "resultado_codChequeo";
	public static final String COLUMN_reniec_codigo_transaccion = "reniec_codigo_transaccion";
	public static final String COLUMN_reniec_dni = "reniec_dni";
	public static final String COLUMN_reniec_nombres = "reniec_nombres";
	public static final String COLUMN_reniec_apellido1 = "reniec_apellido1";
	public static final String COLUMN_reniec_apellido2 = "reniec_apellido2";
	public static final String COLUMN_reniec_dniFechaCaducidad = "reniec_dniFechaCaducidad";
	public static final String COLUMN_reniec_restriccion = "reniec_restriccion";
	public static final String COLUMN_reniec_fechaHora = "reniec_fechaHora";
	public static final String COLUMN_reniec_intentos = "reniec_intentos";
	public static final String COLUMN_biometrico_mensaje_error = "biometrico_mensaje_error";
	public static final String COLUMN_precision_posicion = "precision_posicion";
	public static final String COLUMN_fecha_posicion = "fecha_posicion";
	
	private static final String DATABASE_NAME = "entrega.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
	 * every stored entrega row.
	 */
	private static final int DATABASE_VERSION = 10;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not EXISTS  "
			+ TABLE_NAME + "("+COLUMN_COMPANIA+" text  null, " +
					COLUMN_TIPO+" text  null, " +
					COLUMN_ORDEN+" INTEGER DEFAULT 0, " +
					COLUMN_RECOJO+" text  null, " +
					COLUMN_OTROS+" text  null, " +
					COLUMN_NRO_PEDIDO+" text  null, " +
					COLUMN_CLIENTE+" text  null, " +
					COLUMN_DIRECCION+" text  null, " +
					COLUMN_PAQUETES+" text  null, " +
					COLUMN_CARGA+" text  null, " +
					COLUMN_ZONA+" text  null, " +
					COLUMN_ESTADO+" integer null, "+
					COLUMN_ESTADO_ENVIADO+" integer null, "+
					COLUMN_LATITUD+" text null, "+
					COLUMN_LONGITUD+" text null, " +
					COLUMN_FECHA_ACTUALIZACION+" text null, "+
					COLUMN_RUTA_FOTOS+" text null, " +
					COLUMN_DATOS_ADICIONALES+" text null, "+
					COLUMN_MOTIVO_NO_ENTREGA+" text null, " +
					COLUMN_CODIGO_USUARIO+" text null, "+
					COLUMN_DESTINO_LATITUD+" text null, " +
					COLUMN_DESTINO_LONGITUD+" text null, " +
					COLUMN_ESTOY_EN_PUERTA+" text null, " +
					COLUMN_CONTACTO+" text null, " +
					COLUMN_CHEQUEO_HABILITAR+" text null, " +
					COLUMN_CHEQUEO_OBLIGATORIO+" text null, " +
					COLUMN_BIOMETRICA_HABILITAR+" text null, " +
					COLUMN_BIOMETRICA_OBLIGATORIO+" text null, " +
					COLUMN_SELECCION_GRUPAL+" text null, "+
					COLUMN_RESULTADO_CODCHEQUEO+" text null, "+
				COLUMN_reniec_codigo_transaccion+" text null, "+
				COLUMN_reniec_dni+" text null, "+
				COLUMN_reniec_nombres+" text null, "+
				COLUMN_reniec_apellido1+" text null, "+
				COLUMN_reniec_apellido2+" text null, "+
				COLUMN_reniec_dniFechaCaducidad+" text null, "+
				COLUMN_reniec_restriccion+" text null, "+
				COLUMN_reniec_fechaHora+" text null, "+
				COLUMN_reniec_intentos+" text null, "+COLUMN_biometrico_mensaje_error+" text null, "+COLUMN_precision_posicion+" text null, "+COLUMN_fecha_posicion+" text null)";
	
	/**
	 * Column order here fixes the bind indices used below: 1 is compania, 12 and 13 are estado and
	 * estado_enviado, 21 and 22 are destino_latitud and destino_longitud, and 42 is
	 * fecha_posicion, one placeholder per column.
	 */
	protected static final String PREPARED_INSERT = "INSERT INTO "+TABLE_NAME
	+" ("+COLUMN_COMPANIA+", " +
			COLUMN_TIPO+", " +
			COLUMN_ORDEN+", " +
			COLUMN_RECOJO+", " +
			COLUMN_OTROS+", " +
			COLUMN_NRO_PEDIDO+", " +
			COLUMN_CLIENTE+", " +
			COLUMN_DIRECCION+", " +
			COLUMN_PAQUETES+", " +
			COLUMN_CARGA+", " +
			COLUMN_ZONA+", " +
			COLUMN_ESTADO+", "+
			COLUMN_ESTADO_ENVIADO+", "+
			COLUMN_LATITUD+", "+
			COLUMN_LONGITUD+", " +
			COLUMN_FECHA_ACTUALIZACION+", "+
			COLUMN_RUTA_FOTOS+", " +
			COLUMN_DATOS_ADICIONALES+", "+
			COLUMN_MOTIVO_NO_ENTREGA+", " +
			COLUMN_CODIGO_USUARIO+", "+
			COLUMN_DESTINO_LATITUD+", " +
			COLUMN_DESTINO_LONGITUD+", "+
			COLUMN_ESTOY_EN_PUERTA+", "+
			COLUMN_CONTACTO+", "+
			COLUMN_CHEQUEO_HABILITAR+", " +
			COLUMN_CHEQUEO_OBLIGATORIO+", " +
			COLUMN_BIOMETRICA_HABILITAR+", " +
			COLUMN_BIOMETRICA_OBLIGATORIO+", " +
			COLUMN_SELECCION_GRUPAL+", "+
			COLUMN_RESULTADO_CODCHEQUEO+", "+
			COLUMN_reniec_codigo_transaccion+", "+
			COLUMN_reniec_dni+", "+
			COLUMN_reniec_nombres+", "+
			COLUMN_reniec_apellido1+", "+
			COLUMN_reniec_apellido2+", "+
			COLUMN_reniec_dniFechaCaducidad+", "+
			COLUMN_reniec_restriccion+", "+
			COLUMN_reniec_fechaHora+", "+
			COLUMN_reniec_intentos+", "+
			COLUMN_biometrico_mensaje_error+", "+
			COLUMN_precision_posicion+", "+
			COLUMN_fecha_posicion+") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,  ?,?,?,?)";

	/**
	 * Only records the file name and version; SQLiteOpenHelper opens or creates the file on the
	 * first getWritableDatabase or getReadableDatabase call.
	 */
	public EntregaHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The statement uses IF NOT EXISTS, so running it where the table already exists leaves
		// that table and its rows as they are.
		database.execSQL(DATABASE_CREATE);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before recreating means an upgrade from any older version, even across several
		// steps, ends with an empty table in the current shape instead of altering columns.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}


	/**
	 * Binds all 42 parameters for an order as the SOAP service returns it, so the statement must
	 * follow PREPARED_INSERT's column order. Required properties go through getPrimitiveProperty
	 * and toString, while contacto and the five flags use the Safely variants, which supply a
	 * default when the property is absent.
	 */
	public static void bindStatementSoapValues(SQLiteStatement statement, SoapObject so) {
		// Indices 2 and 3 take ctr_Pedido and sec_Pedido; orden is declared INTEGER, so SQLite's
		// integer affinity stores numeric text such as "7" as the number 7.
		statement.bindString(1, so.getPrimitiveProperty("cod_Cia").toString());
		statement.bindString(2, so.getPrimitiveProperty("ctr_Pedido").toString());
		statement.bindString(3, so.getPrimitiveProperty("sec_Pedido").toString());
		statement.bindString(4, so.getPrimitiveProperty("sts_Recojo").toString());
		statement.bindString(5, so.getPrimitiveProperty("sts_Otros").toString());
		statement.bindString(6, so.getPrimitiveProperty("nro_pedido").toString());
		// Client and address are trimmed, so a padded value like "  ABC  " is stored as "ABC".
		statement.bindString(7, so.getPrimitiveProperty("cliente").toString().trim());
		statement.bindString(8, so.getPrimitiveProperty("direccion").toString().trim());
		statement.bindString(9, so.getPrimitiveProperty("paquetes").toString());
		statement.bindString(10, so.getPrimitiveProperty("carga").toString());
		statement.bindString(11, so.getPrimitiveProperty("zona").toString());
		
		// The delivered flag is tested first, so an order with both sts_Entrega and sts_Excepcion
		// equal to "S" is stored as delivered. compareTo is exact and case-sensitive, so "s" or "S
		// " counts as not set. Orders closed on the server are marked as sent, and open ones start
		// initial and not sent.
		if(so.getPrimitiveProperty("sts_Entrega").toString().compareTo("S")==0){
			statement.bindLong(12, EntregaBean.ESTADO_ENTREGADO);
			statement.bindLong(13, EntregaBean.ESTADO_ENVIADO);
		}else{
			if(so.getPrimitiveProperty("sts_Excepcion").toString().compareTo("S")==0){
				statement.bindLong(12, EntregaBean.ESTADO_RECHAZADO);//1 significa no entregado	
				statement.bindLong(13, EntregaBean.ESTADO_ENVIADO);//1 significa que esta enviado
			}else{
				statement.bindLong(12, EntregaBean.ESTADO_INICIAL);
				statement.bindLong(13, EntregaBean.ESTADO_NO_ENVIADO);
			}
		}
		
		// Indices 14 to 20 are latitud, longitud, fecha_actualizacion, ruta_fotos,
		// datos_adicionales, motivo_no_entrega and cod_usuario; they start as empty text rather
		// than SQL NULL.
		statement.bindString(14, "");
		statement.bindString(15, "");
		statement.bindString(16, "");
		statement.bindString(17, "");
		statement.bindString(18, "");
		statement.bindString(19, "");
		statement.bindString(20, "");
		// The server's latitud and longitud go into destino_latitud and destino_longitud, not into
		// the latitud and longitud columns at 14 and 15, which stay empty.
		statement.bindString(21, so.getPrimitiveProperty("latitud").toString().trim());
		statement.bindString(22, so.getPrimitiveProperty("longitud").toString().trim());
		statement.bindString(23, "0");//estoy en puerta inicializacion
		statement.bindString(24, so.getPrimitivePropertySafelyAsString("contacto") );
		
		// Each enable and mandatory flag, plus seleccion_grupal, becomes "N" when the response
		// lacks that property.
		statement.bindString(25, so.getPropertySafelyAsString("sts_chequeo", "N"));
		statement.bindString(26, so.getPropertySafelyAsString("sts_chequeoObligatorio", "N"));
		statement.bindString(27, so.getPropertySafelyAsString("sts_biometrica", "N"));
		statement.bindString(28, so.getPropertySafelyAsString("sts_biometricaObligatorio", "N"));
		statement.bindString(29, so.getPropertySafelyAsString("seleccion_grupal", "N"));
		// resultado_codChequeo at 30 and every reniec_* column from 31 to 39 start empty.
		statement.bindString(30, "");

		statement.bindString(31, "");
		statement.bindString(32, "");
		statement.bindString(33, "");
		statement.bindString(34, "");
		statement.bindString(35, "");
		statement.bindString(36, "");
		statement.bindString(37, "");
		statement.bindString(38, "");
		statement.bindString(39, "");//INTENTOS

		// biometrico_mensaje_error, precision_posicion and fecha_posicion also start empty.
		statement.bindString(40, "");
		statement.bindString(41, "");
		statement.bindString(42, "");
		
	}

	/**
	 * Copies each bean field into the same 42 positions, with estado and estado_envio bound as
	 * longs. Android's bindString rejects null, so every String field of the bean must be non-null
	 * before this call.
	 */
	public static void bindStatementValues(SQLiteStatement statement, EntregaBean entrega) {
		statement.bindString(1, entrega.compania);
		statement.bindString(2, entrega.tipo);
		// orden is a String on the bean but lands in the INTEGER column, where SQLite turns
		// numeric text into a number.
		statement.bindString(3, entrega.orden);
		statement.bindString(4, entrega.recojo);
		statement.bindString(5, entrega.otros);
		statement.bindString(6, entrega.nro_pedido);
		statement.bindString(7, entrega.cliente);
		statement.bindString(8, entrega.direccion);
		statement.bindString(9, entrega.paquetes);
		statement.bindString(10, entrega.carga);
		statement.bindString(11, entrega.zona);
		statement.bindLong(12, entrega.estado);
		statement.bindLong(13, entrega.estado_envio);
		statement.bindString(14, entrega.latitud);
		statement.bindString(15, entrega.longitud);
		statement.bindString(16, entrega.fecha_actualizacion);
		statement.bindString(17, entrega.ruta_fotos);
		statement.bindString(18, entrega.datos_adicionales);
		statement.bindString(19, entrega.motivo_no_entrega);
		statement.bindString(20, entrega.cod_usuario);
		statement.bindString(21, entrega.destino_latitud);
		statement.bindString(22, entrega.destino_longitud);
		statement.bindString(23, entrega.estoy_en_puerta);
		statement.bindString(24, entrega.contacto);
		statement.bindString(25, entrega.chequeo_habilitar);
		statement.bindString(26, entrega.chequeo_obligatorio);
		statement.bindString(27, entrega.biometrica_habilitar);
		statement.bindString(28, entrega.biometrica_obligatorio);
		statement.bindString(29, entrega.seleccion_grupal);
		statement.bindString(30, entrega.resultado_codChequeo);
		
		statement.bindString(31, entrega.reniec_codigo_transaccion);
		statement.bindString(32, entrega.reniec_dni);
		statement.bindString(33, entrega.reniec_nombres);
		statement.bindString(34, entrega.reniec_apellido1);
		statement.bindString(35, entrega.reniec_apellido2);
		statement.bindString(36, entrega.reniec_dniFechaCaducidad);
		statement.bindString(37, entrega.reniec_restriccion);
		statement.bindString(38, entrega.reniec_fechaHora);
		statement.bindString(39, entrega.reniec_intentos);

		statement.bindString(40, entrega.biometrico_mensaje_error);
		statement.bindString(41, entrega.precision_posicion);
		statement.bindString(42, entrega.fecha_posicion);
		
	}


}
