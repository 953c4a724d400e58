/*
 * Builds authenticated GET requests to a set of mobile lookup endpoints and returns each response
 * body as a string. It also sends a separate binary POST that turns a cell id and location area
 * code into latitude and longitude. Every lookup first calls montarParametros for the id, login
 * and time-based hash, appends its own encoded query values, and hands the URL to
 * callWebServiceGet. callWebServiceGet resets and may set the shared TIMEOUT_FLAG, and keeps a
 * connection it creates itself in mConn only while the request runs. RqsLocation writes its
 * request with WriteData and then parses the reply header and coordinates.
 */
package com.privodex.Ws;

import android.net.Uri;
import android.util.Log;

import br.com.telein.androidframework.net.Connection;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.tools.SHA1Crypto;
import com.privodex.tools.SalvarNoAparelho;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsultaNumerosWs {

	static final String login = "appmobile";
	static final String senha = "YOUR_API_SECRET";

	/**
	 * Holds the connection of a request started without a caller-supplied Connection, and is set
	 * back to null when that request ends. Requests that pass their own Connection leave it
	 * untouched.
	 */
	public static Connection mConn;
	
	/**
	 * Shared by all requests: reset to false at the start of each callWebServiceGet and set true
	 * only for a non-socket IOException. It must therefore be read right after the call it
	 * describes, before another request starts.
	 */
	public static boolean TIMEOUT_FLAG=false;
	

	/**
	 * Returns null, not the empty string the other lookups use, when the auth parameters cannot be
	 * built. Otherwise it returns the body, or "" on a request failure. urlHistorica true picks a
	 * 3600 timeout and false picks 6000.
	 */
	public static String consultarNumeroDigitado(String numero, boolean urlHistorica) {
		String parametros;
		parametros = montarParametros();

		if (parametros != null) {

			String url;
			url = "https://mobile.dialer.example/mobile/consulta.php?"
					+ parametros + "&numero=" + Uri.encode(numero);

			return callWebServiceGet(url, urlHistorica ? 3600 : 6000, null);

		} else {
			return null;
		}
	}

	/**
	 * tipoHistorico equal to MAIS60 selects the historico99 endpoint, while MENOS60 or null
	 * selects historico. It passes its own Connection with a null timeout, so mConn is not set for
	 * this request.
	 */
	public static String consultaNumerosHistorico(String numeros,
			TipoHistorico tipoHistorico) {

		String url;
		if (TipoHistorico.MAIS60.equals(tipoHistorico)) {
			url = "https://mobile.dialer.example/mobile/historico99.php?";
		} else {
			url = "https://mobile.dialer.example/mobile/historico.php?";
		}

		String parametros = montarParametros();
		if (parametros == null) {
			return "";
		}
		url += parametros + "&numeros=" + Uri.encode(numeros);

		return callWebServiceGet(url, null, new Connection());
	}

	public static String atualizarNumerosOperadora(String numeros) {
		String parametros = montarParametros();
		if (parametros == null) {
			return "";
		}
		String url = "https://mobile.dialer.example/mobile/agenda.php?"
				+ parametros + "&numeros=" + Uri.encode(numeros);

		return callWebServiceGet(url, null, new Connection());
	}

	/**
	 * The municipality is form-encoded with the platform default charset, so a space becomes '+',
	 * while uf is appended without encoding. Uses a 3000 timeout and a connection held in mConn.
	 */
	public static String consultaDDD(String municipio, String uf)
			throws UnsupportedEncodingException {
		String municipioCodificado = URLEncoder.encode(municipio, Charset
				.defaultCharset().name());
		String parametros = montarParametros();
		if (parametros == null) {
			return "";
		}
		String url = "https://mobile.dialer.example/mobile/ddd.php?" + parametros
				+ "&municipio=" + municipioCodificado + "&uf=" + uf;

		return callWebServiceGet(url, 3000, null);
	}

	/**
	 * Sends only the auth parameters, with a 4000 timeout and a fresh Connection of its own.
	 */
	public static String verificaPrefixosSME() {
		String parametros = montarParametros();
		if (parametros == null) {
			return "";
		}
		String url = "https://mobile.dialer.example/mobile/prefixossme.php?"
				+ parametros;
		return callWebServiceGet(url, 4000, new Connection());
	}

	/**
	 * Builds "id=...&login=...&hash=...". The hash is SHA1 of the time formatted as "yyyy-MM-dd
	 * HH:mm", then the id, then senha. The time is the device clock shifted by the stored diff.
	 * Minute precision means the hash changes once per minute. Any exception gives null.
	 */
	private static String montarParametros() {

		String id;
		String hash;
		try {
			id = "AND" + AndroidUtil.getDeviceId();
			String PADRAO_HORA = "yyyy-MM-dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(PADRAO_HORA,
					Util.getBRLocale());
			// The stored diff is added to the millisecond clock before formatting, so a diff of
			// 90000 moves 10:00 on the device to 10:01 in the hash.
			hash = sdf.format(new Date(System.currentTimeMillis()
					+ SalvarNoAparelho.getTimestampDiff()))
					+ id + senha;
			hash = SHA1Crypto.SHA1(hash);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return "id=" + id + "&login=" + login + "&hash=" + hash;

	}

	// Realiza uma requisicao HTTP GET ao serviço web service e retorna uma
	// String
	private static String callWebServiceGet(String url,
			Integer timeOut, Connection connection) {		
		// SocketException is caught before its superclass IOException, so a socket failure is only
		// logged and leaves TIMEOUT_FLAG false, while any other IOException sets it true. Every
		// failure path falls through to return "". The same timeOut value is passed as both of
		// request's timeout arguments.
		TIMEOUT_FLAG=false;
		boolean encerrar = false;

		// A null connection means the method owns a new one: it is published in mConn for the
		// duration and cleared in finally, whether the request returned or failed.
		if (connection == null) {
			connection = mConn = new Connection();
			encerrar = true;
		}
		try {
			return connection.request(url, timeOut, timeOut, null, false);
		} catch (SocketException e) {
			Log.e("DiscadorInteligente", "Consulta cancelada", e);
		} catch (IOException e) {
			TIMEOUT_FLAG=true;
		} catch (Exception e) {
			Log.e("DiscadorInteligente", "Erro ao realizar uma requisicao web",
					e);
		} finally {
			if (encerrar) {
				mConn = null;
			}
		}

		return "";
	}

	/**
	 * Selects the history endpoint in consultaNumerosHistorico.
	 */
	public static enum TipoHistorico {
		MENOS60, MAIS60
	}
	
	
    /**
     * Returns {lat, lon} in degrees, or {0.0, 0.0} when an IOException occurs or the reply code is
     * not zero. Connect and read timeouts are 2000 ms each, and the connection is disconnected in
     * finally.
     */
    public static double[] RqsLocation(int cellid,int lac){
		  DataInputStream dataIn;
		  double lat = 0.0;
		  double lon = 0.0;
		  double[] latLon = new double[2];
		  HttpURLConnection httpConn = null;
			try {
			 // Open a URLConnection for the URL
	         URL urlc = new URL("http://www.google.com/glm/mmap");
	         URLConnection urlConnection = urlc.openConnection();
	         httpConn=(HttpURLConnection) urlConnection;
	         urlConnection.setConnectTimeout(2000); // connection timeout in milliseconds
	         urlConnection.setReadTimeout(2000); // read timeout in milliseconds
	         httpConn.setRequestMethod("POST"); 
	         httpConn.setDoOutput(true);
	         httpConn.setDoInput(true);
	         httpConn.connect();
	 
	         OutputStream outputStream = httpConn.getOutputStream();
	         WriteData(outputStream, cellid, lac);
	 
	         InputStream inputStream = httpConn.getInputStream();
	         dataIn = new DataInputStream(inputStream);
	 
	         // The first short and byte of the reply are skipped unread; the int after them is the
	         // status code checked below.
	         dataIn.readShort();   
	         dataIn.readByte();  
	                     
	         final int code = dataIn.readInt();
	         if (code == 0) {
	            // Coordinates arrive as integers in millionths of a degree, so 23550520 becomes
	            // 23.55052 and -46633308 becomes -46.633308.
	            lat = (double) dataIn.readInt()  / 1000000;
	            lon = (double) dataIn.readInt()  / 1000000;           
	         }
	    

	  		} catch (IOException e1) {
	  			e1.printStackTrace();
	  		} finally {
	  			if (httpConn != null) {
	  				httpConn.disconnect();
	  			}
	  		}
	  		
	  		latLon[0] = lat;
	  		latLon[1] = lon;
	  		return latLon;
		}


		/**
		 * Writes a fixed binary request header, then the cell id and location area code as 4-byte
		 * big-endian ints, then four zero ints. It flushes the stream without closing it.
		 */
		private static void WriteData(OutputStream out, int cellID, int locationAreaCode)throws IOException
		{
			DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeShort(21);
			dataOutputStream.writeLong(0);
			dataOutputStream.writeUTF("en");
			dataOutputStream.writeUTF("Android");
			dataOutputStream.writeUTF("1.0");
			dataOutputStream.writeUTF("Web");
			dataOutputStream.writeByte(27);
			
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(3);
			dataOutputStream.writeUTF("");
			
			dataOutputStream.writeInt(cellID);				// CID 
			dataOutputStream.writeInt(locationAreaCode);	// LAC 
	
	
	        dataOutputStream.writeInt(0);
	        dataOutputStream.writeInt(0);
	        
	        dataOutputStream.writeInt(0);
	        dataOutputStream.writeInt(0);
	        
	        
			dataOutputStream.flush();
	
		}

}
