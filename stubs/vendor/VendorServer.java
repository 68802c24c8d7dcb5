/*
 * Stand-in for the vendor's server www.appvendor.example, which the app talks to and which can't be had here.
 * It serves a folder on port 80: update/<app>/<n>.apk are the updates it offers, stats/<key>/ takes the
 * StatFile uploads, crashes/ the crash reports. Run: java stubs/vendor/VendorServer.java [folder]
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
	private static final Pattern APK = Pattern.compile("^([0-9]+)\\.apk$");

	public static HttpServer start(File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/update/", ex -> update(ex, dir));
		server.createContext("/spikie/StatFile", ex -> statFile(ex, dir));
		server.createContext("/crash/", ex -> {
			File crashes = new File(dir, "crashes");
			crashes.mkdirs();
			Files.write(new File(crashes, System.nanoTime() + ".txt").toPath(), ex.getRequestBody().readAllBytes());
			reply(ex, 200, "OK".getBytes());
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "vendor");
		start(dir);
		System.out.println("Vendor stand-in serving " + dir.getAbsolutePath() + " on port 80");
	}

	// /update/<app>?v=<installed version> names the newest apk above it; /update/<app>/<n>.apk serves it
	private static void update(HttpExchange ex, File dir) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		File app = new File(dir, "update/" + parts[2]);
		if(!app.isDirectory()) {
			reply(ex, 404, ("Unknown app " + parts[2]).getBytes());
		}
		else if(parts.length > 3) {
			File apk = new File(app, parts[3]);
			reply(ex, apk.isFile() ? 200 : 404, apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0]);
		}
		else {
			int current = Integer.parseInt(param(ex, "v"));
			int best = current;
			for(String name : app.list()) {
				Matcher m = APK.matcher(name);
				if(m.find() && Integer.parseInt(m.group(1)) > best) {
					best = Integer.parseInt(m.group(1));
				}
			}
			String answer = best > current ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/update/" + parts[2] + "/" + best + ".apk" : "No update above " + current;
			reply(ex, 200, answer.getBytes());
		}
	}

	// A multipart POST whose part "statfile" is stored as stats/<key>/<its file name>
	private static void statFile(HttpExchange ex, File dir) throws IOException {
		String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=([^;]*).*", "$1");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for(String part : body.split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"statfile\"; filename=\"([^\"]*)\"").matcher(part);
			if(start >= 0 && name.find()) {
				File stats = new File(dir, "stats/" + param(ex, "key"));
				stats.mkdirs();
				Files.write(new File(stats, new File(name.group(1)).getName()).toPath(), part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				reply(ex, 200, "1".getBytes());
				return;
			}
		}
		reply(ex, 200, "0 no statfile".getBytes());
	}

	private static String param(HttpExchange ex, String name) {
		return ex.getRequestURI().getQuery().replaceAll("(^|.*&)" + name + "=([^&]*).*", "$2");
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
