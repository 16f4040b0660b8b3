// Stand-in for the app's store servers (store.example, store.emag-publisher.example, files.example,
// store.adserver.example, www.imei-list.example), which can't be had here. It is no part of the
// app: the tests and the start run it on 127.0.0.1:80, where stubs/hosts (given to the JVM as
// -Djdk.net.hosts.file) points those host names. It answers each request from stubs/data/<host><path>,
// with the magazine books zipped at start from stubs/data/books; the catalogue only for the check
// code the app computes from pucode and HWID; it keeps what each request sends (the QQ and
// open-magazine calls among them); the licence list always refuses.
package com.alnevio.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;

public class StoreServer {
	public static final File DATA = new File("stubs/data");
	private static final File BUILT = new File("target/store");
	private static HttpServer server;
	private static boolean built = false;
	private static final Map<String, List<String>> received = Collections.synchronizedMap(new HashMap<String, List<String>>());
	private static final Map<String, byte[]> replaced = Collections.synchronizedMap(new HashMap<String, byte[]>());

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (!built) {
			buildBooks();
			built = true;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StoreServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The query strings of the requests for path so far, oldest first. */
	public static List<String> received(String path) {
		List<String> list = received.get(path);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** Serves body at host+path in place of its data file, until reset(). */
	public static void replace(String hostAndPath, String body) {
		replaced.put(hostAndPath, body.getBytes());
	}

	public static void reset() {
		replaced.clear();
		received.clear();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<String>())).add(query);
		if (host.equals("www.imei-list.example")) {
			body = null;
		} else if (path.endsWith(".php")) {
			if (path.endsWith("/joyreader_get_file.php")) {
				Map<String, String> params = params(query);
				String hwid = params.get("HWID");
				if (params.get("pucode") != null && hwid != null
						&& md5Upper(md5Upper(params.get("pucode") + hwid)).equals(params.get("checkcode"))) {
					body = Files.readAllBytes(new File(DATA, host + "/joy/connecter/catalogue.json").toPath());
				}
			} else {
				body = "1".getBytes();
			}
		} else if (replaced.containsKey(host + path)) {
			body = replaced.get(host + path);
		} else {
			for (File root : new File[] { BUILT, DATA }) {
				File file = new File(root, host + path);
				if (body == null && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
					body = Files.readAllBytes(file.toPath());
				}
			}
		}
		exchange.sendResponseHeaders(body == null ? 403 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return params;
	}

	private static String md5Upper(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Zips each book of stubs/data/books into target/store/files.example/books: m1001 with its
	 * password, m1002 split in two parts, m1003 with its patch and its sound, m1004 a comic whose
	 * pages are enciphered with the app's Encrypt.
	 */
	private static void buildBooks() throws Exception {
		File src = new File(DATA, "books");
		File out = new File(BUILT, "files.example/books");
		FileUtils.deleteQuietly(BUILT);
		out.mkdirs();
		zip(new File(src, "m1001"), new File(out, "m1001.zip"), "pw1001");
		byte[] split = Files.readAllBytes(zip(new File(src, "m1002"), new File(out, "m1002.zip"), null).toPath());
		Files.write(new File(out, "m1002.zip.0").toPath(), Arrays.copyOfRange(split, 0, split.length / 2));
		Files.write(new File(out, "m1002.zip.1").toPath(), Arrays.copyOfRange(split, split.length / 2, split.length));
		zip(new File(src, "m1003"), new File(out, "m1003.zip"), null);
		zip(new File(src, "m1003-patch"), new File(out, "m1003-patch1.zip"), null);
		zip(new File(src, "m1003-sound"), new File(out, "m1003.tinha.s1.zip"), null);
		File comic = new File(BUILT, "m1004");
		FileUtils.copyDirectory(new File(src, "m1004"), comic);
		for (String page : new String[] { "page1.png", "page2.png" }) {
			File file = new File(comic, page);
			Files.write(file.toPath(), com.alnevio.ucancool.other.Encrypt.encrypt_data(Files.readAllBytes(file.toPath())));
		}
		zip(comic, new File(out, "m1004.zip"), null);
	}

	private static File zip(File folder, File zipFile, String password) throws Exception {
		ZipParameters parameters = new ZipParameters();
		parameters.setIncludeRootFolder(false);
		if (password != null) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			parameters.setPassword(password);
		}
		new ZipFile(zipFile).addFolder(folder, parameters);
		return zipFile;
	}
}
