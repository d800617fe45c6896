/*
 * Enumerates operating systems, each constant carrying a display name that toString returns
 * instead of the identifier, so WINDOWS81 prints as "Windows 8.1".
 */
package dorsaZo.src.u440u43e;

/**
 * <P>Enumeración de los sistemas operativos soportados.</P>
 *
 */
public enum OperatingSystem
{
    AIX ( "AIX" ),
    DIGITALUNIX ( "Digital Unix" ),
    FREEBSD ( "FreeBSD" ),
    HPUX ( "HP UX" ),
    IRIX ( "Irix" ),
    LINUX ( "Linux" ),
    MACOS ( "Mac OS" ),
    MACOSX ( "Mac OS X" ),
    MPEIX ( "MPE/iX" ),
    NETWARE411 ( "Netware 4.11" ),
    OS2 ( "OS/2" ),
    SOLARIS ( "Solaris" ),
    WINDOWS2000 ( "Windows 2000" ),
    WINDOWS7 ( "Windows 7" ),
    WINDOWS8 ( "Windows 8" ),
    WINDOWS95 ( "Windows 95" ),
    WINDOWS98 ( "Windows 98" ),
    WINDOWSNT ( "Windows NT" ),
    WINDOWSVISTA ( "Windows Vista" ),
    WINDOWSXP ( "Windows XP" ),
    WINDOWS10 ( "Windows 10" ),
    /**
     * Declaration order fixes ordinal() and values(), so WINDOWS10 and WINDOWS81 come after the
     * older Windows entries rather than in version order.
     */
    WINDOWS81 ( "Windows 8.1" );

    /**
     * Set once by the constructor and returned unchanged by toString.
     */
    private final String     name;

    private OperatingSystem(String systemName)
    {
        this.name = systemName;
    }

    /**
     * <P>Sobrecarga de {@code toString()}).</P>
     */
    @Override
    public String toString()
    {
        return this.name;
    }
}
