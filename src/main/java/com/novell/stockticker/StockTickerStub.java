package com.novell.stockticker;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Does the browser's part for StockTicker.main, and no more: the code base is where the classes
 * were loaded from, parameters are system properties, and showDocument opens the URL in the
 * desktop's browser where it has one, or else prints it.
 */
class StockTickerStub implements AppletStub, AppletContext
{
	private Applet applet;

	StockTickerStub(Applet applet) {
		this.applet = applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		return StockTicker.class.getProtectionDomain().getCodeSource().getLocation();
	}

	public String getParameter(String name) {
		return System.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	public void showDocument(URL url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return;
			}
		} catch (Exception e) {
			System.err.println("cannot browse "+url+": "+e);
		}
		System.out.println(url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
