/*
 * Sends JSON POST and plain GET requests through HttpURLConnection and wraps status, message and
 * body in an HttpResponse. postJson builds its payload with buildBody, which stamps a time and a
 * digest and gzips long bodies, then writes it and reads the reply through readResponse. Any
 * failure is logged and turned into a null response, which getBody also maps to null. Literal
 * strings such as the request method and header names come from decodeString over a static char
 * table.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpHelper {

	public static HttpResponse postJson(JSONObject body, String urlString) {
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		HttpResponse response = null;
		int responseCode = 0;
		String responseMessage = null;
		String responseBody = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(decodeString(4, 95, '\u72be').intern());
			connection.setRequestProperty(decodeString(12, 99, '\ud607').intern(), decodeString(31, 111, '\uf2f4').intern());
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Both timeouts are 60 seconds in milliseconds; a stalled server ends in an exception,
			// which the catch below turns into a null response.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// The body is built before connect because buildBody may set a request header, and
			// HttpURLConnection rejects header changes once connected.
			byte[] byteBuffer = buildBody(connection, body);
			try {
				connection.connect();
				dos = new DataOutputStream(connection.getOutputStream());
				dos.write(byteBuffer);
				dos.flush();
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception ex) {
					}
				}
			}
			// The body is read before the status because getInputStream throws for error statuses;
			// readResponse then logs and returns null, and the code and message below are still
			// read.
			responseBody = readResponse(connection);
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			// Only connections with status 400 or above are disconnected here.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				connection.disconnect();
			}
			response = new HttpResponse(responseBody, responseCode, responseMessage);
		} catch (Exception ex) {
			LogUtils.LogError(decodeString(15, 0, '\0').intern(), decodeString(28, 15, '\0').intern() + ex.getLocalizedMessage(), ex);
			response = null;
		}
		return response;
	}

	public static HttpResponse get(String urlString) {
		HttpURLConnection connection = null;
		String responseBody = null;
		int responseCode = 0;
		String responseMessage = null;
		HttpResponse response = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// No timeouts are set on this path, so the connection keeps its default timeouts.
			connection.setRequestMethod(decodeString(3, 142, '\0').intern());
			responseBody = readResponse(connection);
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				num = (count + 97) % 128;
				connection.disconnect();
			}
			response = new HttpResponse(responseBody, responseCode, responseMessage);
		} catch (Exception ex) {
			LogUtils.LogError(decodeString(15, 0, '\0').intern(), decodeString(27, 43, '\0').intern() + ex.getLocalizedMessage(), ex);
			response = null;
		}
		return response;
	}
	
	/**
	 * This method reads the response body
	 * @return a string with the response
	 */
	private static String readResponse(HttpURLConnection con) {
		String str = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = con.getInputStream();
			// Bytes are decoded with the platform default charset.
			br = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				count = (num + 117) % 128;
				// Lines are joined with a carriage return, so the original terminators are lost:
				// "a\r\nb\n" reads as "a" and "b" and becomes "a\rb".
				if (buffer.length() > 0) {
					count = (num + 37) % 128;
					buffer.append((char) 0x0d);
				}
				buffer.append(line);
			}
			str = buffer.toString();
		} catch(Exception ex) {
			LogUtils.LogError(decodeString(15, 0, '\0').intern(), decodeString(22, 145, '\0').intern(), ex);
		} finally {
			// Both the raw stream and the reader are closed, each in its own try, so one failing
			// close does not skip the other.
			try { if (is != null) is.close(); } catch(Exception ex) {}
			try { if (br != null) br.close(); } catch(Exception ex) {}
		}
		return str;
	}
	
	/**
	 * This method gets the byte array
	 * to send from a JSON object
	 * @param connection the connection the body is sent on
	 * @param body a JSONObject
	 * @throws JSONException
	 */
	private static byte[] buildBody(HttpURLConnection connection, JSONObject body) throws JSONException, UnsupportedEncodingException {
		long now = JsonUtils.currentTime();
		String str;
		// This puts a time field into the caller's JSONObject, so the caller's object itself is
		// changed.
		body.put(decodeString(2, 167, '\0').intern(), now);
		str = body.toString();
		String crc = JsonUtils.digest(str);
		// The digest is spliced in as an extra field just before the last closing brace, so it
		// covers the JSON with the time field but not itself.
		str = str.substring(0, str.lastIndexOf('}')) + decodeString(7, 169, '\uf8bb').intern() + crc + decodeString(2, 176, '\0').intern();
		byte[] byteBuffer = str.getBytes(decodeString(5, 70, '\u7a1c').intern());
		// The 256 limit counts chars of str, not encoded bytes; above it a request header is set
		// and the bytes are gzipped.
		if (str.length() > 256) {
			connection.setRequestProperty(decodeString(16, 75, '\0').intern(), decodeString(4, 91, '\0').intern());
			byteBuffer = gzip(byteBuffer);
		}
		return byteBuffer;
	}
	
	/**
	 * This method gzips a byte array
	 * @param buffer a byte array
	 * @return a byte array with the same content gzipped
	 */
	private static byte[] gzip(byte[] buffer) {
		GZIPOutputStream os = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			os = new GZIPOutputStream(baos);
			os.write(buffer);
			os.flush();
			// Closing writes the gzip trailer, so it must come before toByteArray; the second
			// close in finally then does nothing.
			os.close();
			return baos.toByteArray();
		} catch(Exception ex) {
			// Errors are rethrown unchecked, and postJson's catch turns them into a null response.
			throw new RuntimeException(ex);
		} finally {
			try { if (os != null) os.close(); } catch(Exception ex) {}
		}
	}
	
	public static String getBody(HttpResponse response) {
		return response == null ? null : response.getBody();
	}
	
	// Decodes a string stored XOR-masked in the char table
	private static String decodeString(int len, int ix, char key) {
		char[] cc = new char[len];
		for(int i = 0; i < cc.length; i++) {
			// Each char is the table char at ix + i, XORed with the product i * xtra and with key,
			// then cut to 16 bits; the table must hold at least ix + len chars.
			cc[i] = (char) (mas[i + ix] ^ i * xtra ^ key);
		}
		String s = new String(cc);
		return s;
	}

	private static long xtra = -3354789484827905618L;
	private static char[] mas = {};
	// counters that are updated while working but never affect any result
	private static int count = 0;
	private static int num = 1;

}
