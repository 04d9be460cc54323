package mx.vw.swf.baseapp;

/**
 * Ids and locale of the base application, as its rows stand in META-INF/load.sql.
 */
public class BaseConstants {
	/** Id of the application "BASE_APP". */
	public static final Long BASE_APPID = 1L;
	/** Id of its property admin "PropiedadesSWF". */
	public static final Long BASE_PARAMS_ID_ADMIN = 1L;
	/**
	 * Kept as two separate codes, language "es" and country "MX"; together they name the locale
	 * es_MX.
	 */
	public static final String LANG_CODE = "es";
	public static final String COUNTRY_CODE = "MX";
}
