package services;

import java.net.SocketException;
import java.net.URISyntaxException;

import model.beans.ResultadoEnvioBean;

/**
 * Callers must handle checked exceptions besides TransferException: socket errors on upload, URI
 * syntax errors on the rest.
 */
public interface TransferService
{

	ResultadoEnvioBean upload(byte[] fileContent, String filename, String requestUrl, boolean post)
			throws TransferException, SocketException;

	boolean openUrl(String url, String fileName, boolean silent, boolean noHTML) throws TransferException, URISyntaxException;

	boolean openUrlInBrowser(String url, String fileName, boolean remote, boolean forceOpen, boolean silent) throws TransferException, URISyntaxException;

	byte[] download(String url, String pCarpetaDestino, String pNombreDestino, boolean extraerZip, boolean cifrarNombreArchivo, boolean waitResult) throws TransferException, URISyntaxException;

}
