/*
 * Tests StockTicker against an HTTP server on the loopback address that answers each query with a
 * serialized Vector set by the test, and records every raw query. startServer runs once before all
 * tests. ticker() builds each applet inside a packed Frame, with a stub that serves given
 * parameters and a proxy context that records showDocument URLs. closeFrames stops and disposes
 * those frames after each test and resets the shared static state. Some tests call run, DoScroll
 * and the mouse handlers directly on the test thread. Others start the ticker's thread and poll
 * with await until the server or the ticker shows the expected state.
 */
package com.novell.stockticker;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs under a display (xvfb-run): an Applet needs one. */
public class StockTickerTest {
	static HttpServer server;
	static String servletPath;
	/**
	 * Filled from the server's handler thread while the test thread reads it, so the list must be
	 * safe for concurrent use.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the handler thread reads what the test thread sets; a null here is
	 * serialized as a null reply.
	 */
	static volatile Vector<Object> quoteReply, logoReply;
	/** While set, the next refresh is answered only once it counts down. */
	static volatile CountDownLatch hold;

	/**
	 * Every frame made by ticker() or found by the main test, so closeFrames can stop and dispose
	 * each one.
	 */
	final List<Frame> frames = new ArrayList<>();
	/**
	 * Holds the first argument of each showDocument call on the proxy context.
	 */
	final List<URL> shown = new CopyOnWriteArrayList<>();

	/** Answers like the quote servlet, with the Vector the test sets, and records each query. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and servletPath is then built from the port
		// it chose.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/quotes", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			requests.add(query);
			// Copies hold to a local and clears the field before waiting, so only the first
			// non-startup query is held. The field turning null also tells the test that a refresh
			// has reached the server.
			CountDownLatch h = hold;
			if (h != null && !query.contains("startup")) {
				hold = null;
				try {
					// The 10-second bound keeps a test that never counts down from blocking the
					// handler indefinitely.
					h.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// The reply is serialized into memory first because sendResponseHeaders needs its
			// exact length.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(query.contains("mode=logo") ? logoReply : quoteReply);
			}
			ex.sendResponseHeaders(200, bytes.size());
			try (OutputStream body = ex.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
		server.start();
		servletPath = "http://localhost:" + server.getAddress().getPort() + "/quotes";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void closeFrames() {
		for (Frame f : frames) {
			// Each frame holds only the ticker, so component 0 is the applet; stop is skipped for
			// a ticker that never started a thread.
			StockTicker t = (StockTicker) f.getComponent(0);
			if (t.thread != null)
				t.stop();
			f.dispose();
		}
		// Clearing the requests stops one test's queries from counting toward the next test's
		// request checks.
		requests.clear();
		quoteReply = logoReply = null;
	}

	/** An initialized ticker in a frame, its host giving these <param>s and recording showDocument. */
	StockTicker ticker(String... params) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("ServletPath", servletPath);
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		// Every AppletContext call returns null; only showDocument, under either overload, has its
		// URL recorded.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
				if (method.getName().equals("showDocument"))
					shown.add((URL) args[0]);
				return null;
			});
		URL codeBase = new URL("http://localhost:8123/applets/");
		StockTicker t = new StockTicker();
		t.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) {}
		});
		// Packing the frame before init gives the ticker its size, 600 by 45 unless width or
		// height is passed, and the tests expect init to use that size for the strip.
		t.setPreferredSize(new Dimension(Integer.parseInt(p.getOrDefault("width", "600")),
			Integer.parseInt(p.getOrDefault("height", "45"))));
		Frame f = new Frame();
		frames.add(f);
		f.add(t);
		f.pack();
		t.init();
		return t;
	}

	/**
	 * The name is built from the price, so each test quote stays distinct without a further
	 * argument.
	 */
	static Hashtable<String, String> quote(String price, String change) {
		Hashtable<String, String> q = new Hashtable<>();
		q.put("Name", "Name of " + price);
		q.put("Price", price);
		q.put("Change", change);
		q.put("PercentChange", change + "%");
		return q;
	}

	/**
	 * Polls every 20 ms and fails the test with the given description once 10 seconds have passed.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Copies the image into an RGB buffer so single pixels can be compared with getRGB.
	 */
	static BufferedImage pixels(Image im) {
		BufferedImage b = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(im, 0, 0, null);
		return b;
	}

	/** Whether any pixel in columns x .. x+width-1 has colour c. */
	static boolean has(BufferedImage b, Color c, int x, int width) {
		for (int i = x; i < x + width; i++)
			for (int j = 0; j < b.getHeight(); j++)
				if (b.getRGB(i, j) == c.getRGB())
					return true;
		return false;
	}

	@Test
	public void mainStartsTheTickerStandalone() throws Exception {
		// main reads its parameters from system properties, so they are set here and cleared in
		// finally, even if main throws.
		quoteReply = new Vector<>(Arrays.asList(quote("5.43", "-0.12")));
		System.setProperty("Symbols", "NOVL");
		System.setProperty("ServletPath", servletPath);
		try {
			StockTicker.main(new String[0]);
		} finally {
			System.clearProperty("Symbols");
			System.clearProperty("ServletPath");
		}
		Frame f = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().get();
		frames.add(f);
		StockTicker t = (StockTicker) f.getComponent(0);
		assertEquals(t.getAppletInfo(), f.getTitle());
		await("quotes", () -> t.SymbolData[0] != null);
		assertEquals("5.43", t.SymbolData[0].get("Price"));
	}

	@Test
	public void initReadsParamsAndSizesTheStrip() throws Exception {
		// "A+B  C" yields three symbols, the unknown colour "nosuch" falls back to black, and each
		// symbol cell is its three text sizes plus the gap of 7 plus 10.
		StockTicker h = ticker("Symbols", "A+B  C", "GapWidth", "7", "ServletPath", "/servlet/q",
			"BackgroundColor", "cYaN", "UpColor", "#336699", "DownColor", "nosuch");
		assertArrayEquals(new String[] { "A", "B", "C" }, h.Symbols);
		assertEquals(h.SMALL, h.Layout);
		assertEquals(h.HORIZONTAL, h.Direction);
		assertEquals(Color.cyan, h.BackgroundColor);
		assertEquals(new Color(0x336699), h.UpColor);
		assertEquals(Color.black, h.DownColor);
		assertEquals("http://localhost:8123/servlet/q", h.ServletPath);
		assertEquals(h.sizeSymbol + h.sizePrice + h.sizeChange + 7 + 10, h.SymbolWidth);
		assertEquals(3 * h.SymbolWidth, h.dataWidth);
		assertEquals(45, h.dataHeight);

		// A vertical strip is as wide as the applet and three cells high.
		StockTicker v = ticker("Symbols", "A B C", "Direction", "vertical", "Layout", "medium");
		assertEquals(v.MEDIUM, v.Layout);
		assertEquals(v.VERTICAL, v.Direction);
		assertEquals(3 * v.SymbolHeight, v.dataHeight);
		assertTrue(v.SymbolWidth < 600);
		assertEquals(600, v.dataWidth);
	}

	@Test
	public void quotesAreMatchedByPositionAndColouredByChange() throws Exception {
		// Replies are matched to symbols by position, so the null in the middle leaves IBM's quote
		// at index 2.
		quoteReply = new Vector<>(Arrays.asList(quote("5.43", "-0.12"), null, quote("118.41", "1.93")));
		StockTicker t = ticker("Symbols", "NOVL IXIC IBM");
		t.start();
		await("initial load and first refresh", () -> t.loadStatus == null && requests.size() >= 2);
		t.stop();
		assertTrue(requests.get(0), requests.get(0).startsWith("symbol=NOVL+IXIC+IBM&startup=y&time="));
		assertTrue(requests.get(1), requests.get(1).startsWith("symbol=NOVL+IXIC+IBM&time="));
		assertEquals("5.43", t.SymbolData[0].get("Price"));
		assertNull(t.SymbolData[1]);
		assertEquals("118.41", t.SymbolData[2].get("Price"));

		// Each cell is w pixels wide: NOVL's negative change is red, IXIC has no data and shows
		// "+??.??" in green, and IBM is green.
		BufferedImage strip = pixels(t.databuf);
		int w = t.SymbolWidth;
		assertTrue(has(strip, Color.red, 0, w));
		assertFalse(has(strip, Color.green, 0, w));
		assertTrue("+??.?? is drawn in the up colour", has(strip, Color.green, w, w));
		assertTrue(has(strip, Color.green, 2 * w, w));
		assertFalse(has(strip, Color.red, 2 * w, w));

		// Only Vector, Hashtable and String may come: the whole reply is refused.
		requests.clear();
		// The Date makes the ticker refuse the whole reply, so even the valid first quote is left
		// unset.
		quoteReply = new Vector<>(Arrays.asList(quote("5.43", "-0.12"), new Date()));
		StockTicker refused = ticker("Symbols", "NOVL IBM");
		refused.run();
		assertEquals(1, requests.size());
		assertNull(refused.SymbolData[0]);
	}

	@Test
	public void logosAreDecodedOrGenerated() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 12, BufferedImage.TYPE_INT_RGB), "png", png);
		// A decodable 30x12 PNG for IBM and null for NOVL; the medium layout then generates a
		// 100x40 logo for NOVL.
		logoReply = new Vector<>(Arrays.asList(Base64.getEncoder().encodeToString(png.toByteArray()), null));
		StockTicker t = ticker("Symbols", "IBM NOVL", "Layout", "medium");
		t.run();
		assertTrue(requests.get(1), requests.get(1).startsWith("symbol=IBM+NOVL&mode=logo"));
		assertEquals(30, t.SymbolLogo[0].getWidth(null));
		assertEquals(12, t.SymbolLogo[0].getHeight(null));
		assertEquals(100, t.SymbolLogo[1].getWidth(null));
		assertEquals(40, t.SymbolLogo[1].getHeight(null));
	}

	@Test
	public void scrollingMovesWrapsPausesAndHolds() throws Exception {
		// From Scroll 0, a speed of -3 wraps to dataWidth - 3 after one step.
		StockTicker down = ticker("Speed", "-3");
		down.DoScroll();
		assertEquals(down.dataWidth - 3, down.Scroll);

		StockTicker up = ticker("Speed", "7");
		// One step more than fits into dataWidth; with a dataWidth of 600 that is 86 steps, 602
		// pixels, ending at Scroll 2.
		int steps = up.dataWidth / 7 + 1;
		for (int i = 0; i < steps; i++)
			up.DoScroll();
		assertEquals(steps * 7 - up.dataWidth, up.Scroll);

		// While the mouse is down the strip holds still; releasing without a drag moves nothing,
		// and the next step goes on by -3.
		down.mouseDown(null, 5, 5);
		down.DoScroll();
		assertEquals(down.dataWidth - 3, down.Scroll);
		down.mouseUp(null, 6, 5);
		down.DoScroll();
		assertEquals(down.dataWidth - 6, down.Scroll);

		StockTicker paused = ticker("Speed", "-7", "Pause", "300");
		// Steps until a pause begins, which the test expects at a cell boundary.
		for (int i = 0; i < 1000 && paused.scrollTime == null; i++)
			paused.DoScroll();
		int stop = paused.Scroll;
		long since = System.currentTimeMillis();
		assertEquals(0, stop % paused.SymbolWidth);
		paused.DoScroll();
		assertEquals(stop, paused.Scroll);
		await("end of pause", () -> {
			paused.DoScroll();
			return paused.Scroll != stop;
		});
		// Checks for 250 ms, 50 ms less than the Pause of 300.
		assertTrue(System.currentTimeMillis() - since >= 250);
	}

	@Test
	public void dragMovesTheStripAndCapsTheSpeedLeft() throws Exception {
		StockTicker h = ticker();
		// Dragging from x 10 to 70 moves the strip by 60 and caps the speed at maxScrollChange. A
		// move back of 2 sets the speed to -2. A move to 0 (-68) takes Scroll to -10, which wraps
		// to dataWidth - 10.
		h.mouseDown(null, 10, 5);
		h.mouseDrag(null, 70, 9);
		assertEquals(60, h.Scroll);
		assertEquals(h.maxScrollChange, h.ScrollChange);
		h.mouseDrag(null, 68, 9);
		assertEquals(58, h.Scroll);
		assertEquals(-2, h.ScrollChange);
		h.mouseDrag(null, 0, 9);
		assertEquals(h.dataWidth - 10, h.Scroll);
		assertEquals(-h.maxScrollChange, h.ScrollChange);

		// A vertical strip follows only y: the 45-pixel move in x changes nothing, and 4 pixels
		// down moves it by 4.
		StockTicker v = ticker("Direction", "V", "height", "120");
		v.mouseDown(null, 5, 10);
		v.mouseDrag(null, 50, 10);
		assertEquals(0, v.Scroll);
		v.mouseDrag(null, 50, 14);
		assertEquals(4, v.Scroll);
		assertEquals(4, v.ScrollChange);
	}

	@Test
	public void paintHighlightsTheCellUnderTheMouse() throws Exception {
		// A speed of 0 keeps the cells at fixed x; the mouse at w + 20 lies in the second cell,
		// whose highlight runs from w to 2w - gapWidth - 2.
		StockTicker t = ticker("Speed", "0", "HighlightColor", "magenta");
		t.run();
		int w = t.SymbolWidth;
		t.mouseMove(null, w + 20, 5);
		BufferedImage screen = new BufferedImage(600, 45, BufferedImage.TYPE_INT_RGB);
		t.paint(screen.getGraphics());
		int middle = t.SymbolHeight / 2;
		assertEquals(Color.magenta.getRGB(), screen.getRGB(w, middle));
		assertEquals(Color.magenta.getRGB(), screen.getRGB(2 * w - t.gapWidth - 2, middle));
		assertFalse(has(screen, Color.magenta, 0, w));
	}

	@Test
	public void clickOpensClickUrlForTheSymbol() throws Exception {
		// An x of SymbolWidth + 5 falls in the second cell, so {SYMBOL} is replaced by IBM.
		StockTicker t = ticker("Symbols", "NOVL IBM", "ClickURL", "http://localhost/q/{SYMBOL}/chart");
		int x = t.SymbolWidth + 5;
		t.mouseDown(null, x, 5);
		t.mouseUp(null, x, 5);
		assertEquals(Arrays.asList(new URL("http://localhost/q/IBM/chart")), shown);

		// A press that is dragged, or a release at a different point, opens nothing.
		t.mouseDown(null, x, 5);
		t.mouseDrag(null, x + 3, 5);
		t.mouseUp(null, x + 3, 5);
		t.mouseDown(null, 5, 5);
		t.mouseUp(null, 6, 5);
		assertEquals(1, shown.size());

		// Without ClickURL, clicking the first cell opens a default chart address ending in the
		// symbol.
		StockTicker appended = ticker("Symbols", "NOVL IBM");
		appended.mouseDown(null, 5, 5);
		appended.mouseUp(null, 5, 5);
		assertEquals("http://quotes.nasdaq.com/quote.dll?page=charting&mode=basics&symbol=NOVL", shown.get(1).toString());

		// A ClickURL that does not form a valid URL shows nothing.
		StockTicker invalid = ticker("ClickURL", "no url/{SYMBOL}");
		invalid.mouseDown(null, 5, 5);
		invalid.mouseUp(null, 5, 5);
		assertEquals(2, shown.size());
	}

	@Test
	public void stopHaltsAndStartResumesWithoutInitialLoad() throws Exception {
		quoteReply = new Vector<>(Arrays.asList(quote("1.00", "0.10")));
		// Frequency 1 makes refreshes come fast enough that 1.5 s of silence shows the stopped
		// thread really halted.
		StockTicker t = ticker("Symbols", "NOVL", "Frequency", "1");
		t.start();
		await("first refresh", () -> requests.size() >= 2);
		Thread running = t.thread;
		t.stop();
		running.join(5000);
		assertFalse(running.isAlive());
		Thread.sleep(100);
		int fetched = requests.size(), scroll = t.Scroll;
		Thread.sleep(1500);
		assertEquals(fetched, requests.size());
		assertEquals(scroll, t.Scroll);

		t.start();
		await("fetching and scrolling again", () -> requests.size() > fetched && t.Scroll != scroll);
		for (String query : requests.subList(1, requests.size()))
			assertFalse(query, query.contains("startup"));

		// Restarted while the old run thread is still in a refresh, the strip keeps scrolling.
		CountDownLatch release = new CountDownLatch(1);
		// Once the handler takes this latch, the old run thread is blocked in a refresh; the
		// ticker is stopped and restarted while it is still held.
		hold = release;
		await("a held refresh", () -> hold == null);
		Thread old = t.thread;
		t.stop();
		t.start();
		Thread.sleep(500);
		release.countDown();
		old.join(5000);
		int held = t.Scroll;
		await("scrolling after the old run thread ends", () -> t.Scroll != held);
	}

	@Test
	public void base64decodeHandlesPaddingAndTheWholeAlphabet() {
		// 255, 256 and 257 bytes end in no, two and one '=', and their text holds all 64 digits.
		for (int n = 255; n <= 257; n++) {
			byte[] bytes = new byte[n];
			for (int i = 0; i < n; i++)
				bytes[i] = (byte) i;
			String text = Base64.getEncoder().encodeToString(bytes);
			// Each result is compared with the bytes java.util.Base64 encoded, and the text is the
			// failure message.
			assertArrayEquals(text, bytes, StockTicker.base64decode(text));
		}
	}
}
