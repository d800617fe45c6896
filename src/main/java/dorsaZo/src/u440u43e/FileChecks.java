package dorsaZo.src.u440u43e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ************************************************************************************************
 * <P>Clase con m\u00E9todos est\u00E1ticos de ayuda para las otras clases de utilidades de util.    </P>
 * <P>                                                                                            </P>
 ************************************************************************************************
 */
public class FileChecks
{
    private static final Logger LOG = LogManager.getLogger(FileChecks.class);
    /**
     ********************************************************************************************
     * <P>El nombre de archivo pasado, es de la extensi\u00F3n extension.                         </P>
     *                                                                                          <P>
     * @param  path  Ruta+nombre+extensi\u00F3n                                                       <P>
     * @param  extension  El nombre de la extensi\u00F3n (sin incluir &quot.&quot;)                   <P>
     * @return   Si la extensi\u00F3n es v\u00E1lida o no.                                             <P>
     ********************************************************************************************
     */
    public static boolean isFileExtension(String path, String extension)
    {
    	// Holds the result only so it can be logged before returning.
    	boolean ok = false;
    	try 
    	{
    		// The comparison ignores case and requires the dot, so "a.PDF" matches "pdf" but
    		// "apdf" does not; a null path or extension throws a NullPointerException, which is
    		// logged and rethrown.
    		ok = path.toUpperCase().endsWith(("." + extension).toUpperCase());
    		LOG.info("isFileExtension " + path + " extension: " + extension + " result "+ ok);
    		return ok;
    	} catch (Exception e) {
    		LOG.error("Error isFileExtension " + path + " extension: " + extension, e);
    		throw e;
    	}
    }

    /**
     ********************************************************************************************
     * <P>Recorre y comprueba cada entrada y comprueba si alguna posee una extensi\u00F3n prohibida   </P>
     *                                                                                          <P>
     * @param  path El fichero pasado por el usuario.                                           <P>
     * @param  extensiones  Las extensiones prohibidas.                                         <P>
     * @return   Si no se admite la extensi\u00F3n o no.                                             <P>
     ********************************************************************************************
     */
    public static boolean isNoAllowedExtensionInZip(String path, String[] extensiones)
    {
        ZipInputStream zipInputStream = null;
        boolean ok = false;
        File f = null;
        if (path != null)
        {
            f = new File(path);
        }
        ZipEntry entrada;
        int cont = 0;
        // A null path leaves the file null, and opening it throws a NullPointerException, which is
        // not caught here and reaches the caller.
        try (FileInputStream fis = new FileInputStream(f)) 
        {
        	final FileNameMap fileNameMap = URLConnection.getFileNameMap();
        	
    		LOG.info("extensionsCheckFileContentsInZip " + path + " tiene como ContentType: " 
					+ fileNameMap.getContentTypeFor(path) + " extensiones no permitidas: " + extensiones);
    		Charset iso88591charset = Charset.forName("ISO-8859-1");
            // Entry names are decoded as ISO-8859-1, so a name that is not valid UTF-8 is read
            // rather than failing with an exception that would end the scan.
            zipInputStream = new ZipInputStream(fis, iso88591charset);

            // Analiza cada una de las entradas del zip.
            while ( (entrada = zipInputStream.getNextEntry()) != null )
            {
            	LOG.info("getNextEntry (" + cont  + ") in ZIP " + entrada.getName());
                // Si no es un directorio ...
                if (!entrada.isDirectory())
                {
                	// ... y la extension del fichero la tenemos prohibida ...
                	if (hasAnyFileExtension(entrada.getName(), extensiones)) {
                		// ... paramos de recorrer el zip.
                		ok = true;
                		// Stops at the first forbidden entry; the count then excludes that entry,
                		// so it reports how many entries were checked before the match.
                		break;
                	}
                }
                // Seguimos recorreindo el zip.
                cont++;
                // Una entrada menos por comprobar.
                zipInputStream.closeEntry();
            }
        }
        catch (FileNotFoundException fnfe)
        {
        	LOG.error("extensionsCheckFileContentsInZip " + path + " extensions: " + extensiones, fnfe);
                LOG.error("Exception type FileNotFoundException in util.FileUtil.isExtensionsNoAllowedInZip()", fnfe);
                // A zip that cannot be opened or read is not shown free of forbidden entries.
                ok = true;
        }
        catch (IOException ioInputStream)
        {
        	LOG.error("extensionsCheckFileContentsInZip " + path + " extensions: " + extensiones, ioInputStream);
                LOG.error("Exception type IOException in util.FileUtil.isExtensionsNoAllowedInZip()", ioInputStream);
                ok = true;
        }
        finally
        {
            // The zip stream wraps the file stream, which try-with-resources has already closed by
            // now; closing it again is only logged if it fails.
            try
            {
                if (zipInputStream != null)
                {
                	zipInputStream.close();
                }
            }
            catch (IOException close)
            {
                LOG.error("Exception type IOException in util.FileUtil.isExtensionsNoAllowedInZip()", close);
            }
        }

        // The array is concatenated directly, so the log shows its identity rather than its
        // contents.
        LOG.info("extensionsCheckFileContentsInZip " + path + " ok " + ok + " cont " + cont);
        return ok;
    }

    /**
     * Indica si el fichero tiene alguna de las extensiones indicadas.
     */
    private static boolean hasAnyFileExtension(String fileToCheck, String[] extensiones) {
    	// A null array throws here; an empty array returns false. A null path or extension is
    	// logged and skipped so that the remaining extensions are still checked.
    	for (String ext:extensiones) 
    	{
    		try 
    		{
    			if (isFileExtension(fileToCheck, ext))
    			{
    				return true;
    			}
    		} catch (Exception e) {
    			LOG.error("Exception in isFileExtension()", e);
    		}
    	}
		return false;
	}    
}
