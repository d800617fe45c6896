/*
 * Declares server transfers: uploading a byte array under an id and file name, and downloading a
 * named file into a folder or as bytes, failing with TransferException.
 */
package services;

import java.net.SocketException;
import java.net.URISyntaxException;

import model.beans.ResultadoEnvioBean;

public interface TransferService
{

	ResultadoEnvioBean upload(byte[] smime, String idEnvio, String nameFich, boolean binary)
			throws TransferException, SocketException;

	boolean downloadToFolder(String nameFile, String pathDestino, boolean esRecibi, boolean esCorrecion) throws TransferException, URISyntaxException;

	boolean downloadToFolder(String nameFile, String pathDestino, boolean esRecibi, boolean esCorrecion, boolean borrar) throws TransferException, URISyntaxException;

	/**
	 * Unlike downloadToFolder, also takes a destination file name and returns the content as
	 * bytes.
	 */
	byte[] download(String nameFile, String pathDestino, String destFileName, boolean esRecibi, boolean esCorrecion, boolean borrar) throws TransferException, URISyntaxException;

}
