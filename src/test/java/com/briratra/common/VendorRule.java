package com.briratra.common;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import vendor.VendorServer;

/** Runs the vendor stand-in of stubs/ on a fresh folder, holding update/thor, for one test. */
public class VendorRule extends ExternalResource {
	File mDir;
	HttpServer mServer;

	@Override
	protected void before() throws Exception {
		mDir = Files.createTempDirectory("vendor").toFile();
		new File(mDir, "update/thor").mkdirs();
		mServer = VendorServer.start(mDir);
	}

	@Override
	protected void after() {
		mServer.stop(0);
	}
}
