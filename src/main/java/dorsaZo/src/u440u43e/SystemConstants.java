/*
 * Holds shared constants: two nine-entry key-usage masks and the WINDIR environment value.
 */
package dorsaZo.src.u440u43e;

/**
 ************************************************************************************************
 *
 * <P>Clase que contiene constantes del sistema.                                                           </P>
 * <P>                                                                                                     </P>
 *
 ************************************************************************************************
 */
public final class SystemConstants
{
    /**
     * Only index 1 is TRUE; LOGIN_KEY_USAGE_MASK sets index 0 instead.
     */
    public static final Boolean[] SIGN_KEY_USAGE_MASK =
{
        null, Boolean.TRUE, null, null, null, null, null, null, null
};
    
    public static final Boolean[] LOGIN_KEY_USAGE_MASK =
{
        Boolean.TRUE, null, null, null, null, null, null, null, null
};

        /**
         * Read once when the class initializes; null if the variable is not set.
         */
        public static final String WINDIR = System.getenv("WINDIR");

    public SystemConstants() {}
}
