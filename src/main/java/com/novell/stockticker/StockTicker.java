/*
 * Runs a scrolling stock quote ticker, either inside a browser page or, through main, in a frame
 * of its own. init reads the parameters, works out the size of each symbol cell and creates two
 * off-screen images. start launches a thread whose run does a first load of quotes and logos from
 * a servlet, then fetches the quotes again every Frequency seconds and redraws every cell into the
 * data strip. A refreshThread, built with this applet and frameDelay, runs alongside it, while
 * DoScroll moves the Scroll offset. paint copies the strip at that offset, wrapping around, and
 * mouse drags and clicks change the speed or open ClickURL.
 */
package com.novell.stockticker;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class StockTicker extends Applet
	implements Runnable
{
	final String Version = "StockTicker v0.4";
	final String Copyright = "Copyright (C) 2001 Novell, Inc.";

	/**
	 * Layout values: SMALL shows no logos and no percent change, while MEDIUM and LARGE fetch
	 * logos and draw the percent change.
	 */
	final int SMALL = 0;
	final int MEDIUM = 1;
	final int LARGE = 2;

	/**
	 * Direction values; they choose whether cells are stacked and scrolled along y (VERTICAL) or
	 * along x.
	 */
	final int HORIZONTAL = 0;
	final int VERTICAL = 1;

	/**
	 * run keeps looping only while this field still holds the current thread, so stop() ends the
	 * loop by setting it to null.
	 */
	Thread thread = null;
	private refreshThread refresher = null;
	/**
	 * Symbols, SymbolData and SymbolLogo are parallel arrays indexed by symbol position;
	 * SymbolData[i] holds the server's Hashtable for Symbols[i] (keys Price, Change,
	 * PercentChange, Name).
	 */
	String[] Symbols;
	Hashtable[] SymbolData;
	Image[] SymbolLogo;
	/**
	 * When non-null, DoScroll holds the strip still until this moment passes; it is set when a
	 * pause at a cell boundary starts.
	 */
	Date scrollTime = null;

	boolean isStandalone = false;
	boolean mouseClick = false;
	boolean mouseDrag = false;
	int Layout;
	int Direction;
	String ServletPath;
	String ClickURL;
	Color BackgroundColor;
	Color TextColor;
	Color HighlightColor;
	Color UpColor;
	Color DownColor;
	String TextFont;
	int TextSize;

	int Frequency = 60;   // how often in seconds to refresh data
	int frameDelay = 25;  // delay in milliseconds between screen refresh
	int ScrollDelay = 0;

	MediaTracker tracker = null;
	/**
	 * Non-null means the first load is still pending or under way: paint shows this text, and run
	 * calls initialLoad only while it is non-null, so the initial "" triggers exactly one load.
	 */
	String loadStatus = "";

	int dataWidth;
	int dataHeight;
	int SymbolWidth;
	int SymbolHeight;
	int appletWidth;
	int appletHeight;
	/**
	 * Baseline positions inside a cell; pX, cX and pcX are right edges, because price and change
	 * strings are drawn right-aligned at x + pX - width.
	 */
	int sX;
	int sY;
	int pX;
	int pY;
	int cX;
	int cY;
	int pcX;
	int pcY;
	int logoWidth = 100;
	int logoHeight = 40;
	/**
	 * Pixel widths of the widest expected strings, used to reserve a fixed column for each field.
	 */
	int sizeSymbol;
	int sizePrice;
	int sizeChange;
	int sizePChange;
	int gapWidth;

	/**
	 * buf is the applet-sized screen buffer that paint composes and copies out; databuf holds the
	 * whole strip of all symbol cells.
	 */
	Image buf;
	Image databuf;
	Graphics gbuf;
	Graphics gdatabuf;

	//Construct the applet
	public StockTicker() {
	}

	//Start the applet standalone, in a frame of its own
	public static void main(String[] args) {
		final StockTicker applet = new StockTicker();
		// Set before anything reads a parameter, so getParameter takes values from system
		// properties instead of the page.
		applet.isStandalone = true;
		applet.setStub(new StockTickerStub(applet));

		final Frame frame = new Frame(applet.getAppletInfo());
		// Standalone size comes from the width and height properties, 600 by 45 when absent.
		applet.setPreferredSize(new Dimension(Integer.parseInt(applet.getParameter("width", "600")),
			Integer.parseInt(applet.getParameter("height", "45"))));
		frame.add(applet);
		// pack() makes the applet displayable, so that init() can create its buffers.
		frame.pack();
		// Closing the window runs the same stop and destroy steps a browser would, then ends the
		// process.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});

		// init runs after pack and before start, the same order a browser uses.
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	/**
	 * Standalone runs read system properties (set with -Dname=value); embedded runs read the tag
	 * parameter, and def is returned when it is absent.
	 */
	public String getParameter(String key, String def) {
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}

	/**
	 * Splits on every character of delim, so " +" treats both spaces and plus signs as separators:
	 * "A+B C" gives A, B and C. Returns null rather than an empty Vector when no non-blank token
	 * is found.
	 */
	private Vector stringToVector(String s, String delim) {
		Vector v = null;
		StringTokenizer tok = new StringTokenizer(s,delim);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.trim().length() > 0) {
				if (v == null)
					v = new Vector();
				v.addElement(token);
			}
		}
		return v;
	}



	//Initialize the applet
	public void init() {
	Log("INIT()");
	System.out.println("IN StockTICKER APPLET ");
		try {
			BackgroundColor = parseColor(getParameter("BackgroundColor", "WHITE"));
			setBackground(BackgroundColor);
			HighlightColor = parseColor(getParameter("HighlightColor", "BLUE"));
			UpColor = parseColor(getParameter("UpColor", "GREEN"));
			DownColor = parseColor(getParameter("DownColor", "RED"));
			TextColor = parseColor(getParameter("TextColor", "BLACK"));

			// The default string is built from the current field value, so Frequency stays 60
			// seconds unless set.
			Frequency = Integer.parseInt(getParameter("Frequency", ""+Frequency));
			// Speed is pixels moved per DoScroll step; the default -1 makes Scroll fall by one
			// pixel per step.
			ScrollChange = Integer.parseInt(getParameter("Speed", "-1"));
			ScrollDelay = Integer.parseInt(getParameter("Pause", "0"));
			gapWidth = Integer.parseInt(getParameter("GapWidth", "10"));

			Vector vSymbols = stringToVector(getParameter("Symbols", "NOVL IXIC INDU"), " +");
			Symbols = new String[vSymbols.size()];
			for (int i=0; i < vSymbols.size(); i++)
				Symbols[i] = (String)vSymbols.elementAt(i);
			SymbolData = new Hashtable[vSymbols.size()];
			SymbolLogo = new Image[vSymbols.size()];

			// Any value starting with V, in any case, means vertical; everything else is
			// horizontal.
			String dir = getParameter("Direction", "H").toUpperCase();
			if (dir.startsWith("V"))
				Direction = VERTICAL;
			else
				Direction = HORIZONTAL;

			// Only the first letter counts: L gives LARGE, M gives MEDIUM, anything else SMALL.
			String lay = getParameter("Layout", "S");
			if (lay.toUpperCase().startsWith("L"))
				Layout = LARGE;
			else
			if (lay.toUpperCase().startsWith("M"))
				Layout = MEDIUM;
			else
				Layout = SMALL;

			int port = getCodeBase().getPort();
			ServletPath = getParameter("ServletPath", "/servlet/com.novell.stockticker.StockTickerServlet");
			if (ServletPath.indexOf("://") == -1)
				ServletPath = getCodeBase().getProtocol() + "://" + getCodeBase().getHost() +
					(port != -1 ? ":" + port : "") +
					ServletPath;
			// mouseUp replaces {SYMBOL} in this URL with the clicked symbol, or appends the symbol
			// when the placeholder is absent.
			ClickURL = getParameter("ClickURL", "http://quotes.nasdaq.com/quote.dll?page=charting&mode=basics&symbol=");
			TextFont = getParameter("TextFont", "Helvetica");
			TextSize = Integer.parseInt(getParameter("TextSize", "11"));

			// The size is read only here, so both buffers keep the size the applet had at init.
			Dimension s = getSize();
			appletWidth = s.width;
			appletHeight = s.height;

			// createImage needs a displayable component; main packs its frame first for this
			// reason.
			buf = createImage(appletWidth, appletHeight);
			gbuf = buf.getGraphics();

			Font f = new Font(TextFont, Font.BOLD, TextSize);
			FontMetrics fm = gbuf.getFontMetrics(f);
			int sHeight = fm.getHeight();
			// Sample strings stand for the widest values expected in each column, so cells keep
			// one width as prices change.
			String sampleSymbol = "XXXX";
			String samplePrice = "10000.00";
			String sampleChange = "-1000.00";
			String samplePChange = "[-100.00%]";

			sizeSymbol = fm.stringWidth(sampleSymbol);
			sizePrice = fm.stringWidth(samplePrice);
			sizeChange = fm.stringWidth(sampleChange);
			sizePChange = fm.stringWidth(samplePChange);

			// Caps the speed that a mouse drag can set at one text line height per step.
			maxScrollChange = sHeight;

			// LARGE puts a full logo at the left, with price and change on the first text line and
			// the symbol and percent change on the second. MEDIUM puts a half-size logo and all
			// fields on one line. SMALL has no logo, so pcX and pcY stay unset; ReDraw does not
			// read them for SMALL.
			switch (Layout) {
				case LARGE:
					sX = logoWidth+5;
					sY = sHeight*2;
					pX = logoWidth + 5 + sizePrice;
					pY = sHeight;
					cX = pX + sizeChange;
					cY = sHeight;
					pcX = cX;
					pcY = sHeight * 2;
					SymbolWidth = logoWidth + sizePrice + sizeChange;
					// A LARGE cell is at least logoHeight (40) tall so the logo fits.
					SymbolHeight = (sHeight * 2) < logoHeight ? logoHeight : (sHeight * 2);
					break;
				case MEDIUM:
					sX = logoWidth/2 + 5;
					sY = sHeight;
					pX = sX + sizeSymbol + sizePrice;
					pY = sHeight;
					cX = pX + sizeChange;
					cY = sHeight;
					pcX = cX + sizePChange;
					pcY = sHeight;
					SymbolWidth = logoWidth/2 + sizeSymbol + sizePrice + sizeChange + sizePChange;
					SymbolHeight = sHeight < (logoHeight/2) ? (logoHeight/2) : sHeight;
					break;
				case SMALL:
				default:
					sX = 5;
					sY = sHeight;
					// Example: with sizeSymbol 30, sizePrice 50 and sizeChange 50, pX = 85 and cX
					// = 135; SymbolWidth becomes 130, plus a gap of 10 and 10 more, giving 150.
					pX = sX + sizeSymbol + sizePrice;
					pY = sY;
					cX = pX + sizeChange;
					cY = pY;
					SymbolWidth = sizeSymbol + sizePrice + sizeChange;
					SymbolHeight = sHeight + 2;
					break;
			}
			// Only horizontal cells get the gap; paint subtracts it again when it sizes the
			// highlight box.
			if (Direction == HORIZONTAL)
				SymbolWidth += gapWidth;

			SymbolWidth += 10;
			SymbolHeight += 1;

			// The strip is all cells laid end to end along the scroll axis, and at least as wide
			// as the applet across it; three horizontal cells of 150 give dataWidth 450.
			if (Direction == VERTICAL) {
				dataWidth = SymbolWidth < appletWidth ? appletWidth : SymbolWidth;
				dataHeight = (Symbols.length * SymbolHeight);
			} else {
				dataWidth = (Symbols.length * SymbolWidth);
				dataHeight = SymbolHeight < appletHeight ? appletHeight : SymbolHeight;
			}

			databuf = createImage(dataWidth, dataHeight);
			gdatabuf = databuf.getGraphics();
		} catch (Exception e) { e.printStackTrace(); }

	}
	
	/**
	 * tracker must exist before GetQuotes runs, because GetQuotes registers each logo with it
	 * under the symbol's index as its ID.
	 */
	private void initialLoad() {
		if (Layout != SMALL) {
			tracker = new MediaTracker(this);
			loadStatus = "Getting stock data & logos...";
		} else
			loadStatus = "Getting stock data...";

		// Shows loadStatus while the blocking fetches below run.
		repaint();
		GetQuotes(true);

		if (Layout != SMALL) {
			try {
				try {
					// Blocks until every registered logo has finished or failed; an interrupt just
					// ends the wait early.
					tracker.waitForAll();
				} catch (InterruptedException ite) {}

				for(int i=0; i<Symbols.length; i++) {
					boolean fail = false;
					// A logo that is missing or reports a width or height of 1 counts as failed
					// and is dropped, then replaced below by a drawn text logo.
					if (SymbolLogo[i] == null || SymbolLogo[i].getHeight(this) == 1 || SymbolLogo[i].getWidth(this) == 1) {
						fail = true;
						if (SymbolLogo[i] != null)
							SymbolLogo[i].flush();
						SymbolLogo[i] = null;
					}
					// The second argument starts loading any image that has not started yet.
					int status = tracker.statusID(i, true);
					if ((status & MediaTracker.ERRORED) != 0 ||
						(status & MediaTracker.ABORTED) != 0 ||
						fail)
					{
						// The drawn logo shows the company Name when a quote arrived, otherwise
						// the bare symbol.
						Image img = createLogo(Symbols[i],
								       SymbolData[i] != null ?
									       (String)SymbolData[i].get("Name") : null);
						if (img != null)
							SymbolLogo[i] = img;
						img = null;
					}
				}
			} catch (Exception e) {
				Log("error loading images: "+e);
			}
		}
		tracker = null;

		// loadStatus is cleared only after ReDraw has filled databuf, so paint switches from the
		// status text to a strip that already holds data.
		repaint();
		ReDraw();
		loadStatus = null;
	}

	//Start the applet
	public void start() {
		Log("START()");

		// Each start creates a new thread; stop interrupts it, which wakes its sleep.
		thread = new Thread(this);
		thread.start();
	}

	//Stop the applet
	public void stop() {
		Log("STOP()");
		thread.interrupt();
		thread = null;
	}

	//Destroy the applet
	public void destroy() {
		Log("DESTROY()");
		// Stops the animation refresher before the buffers it may draw with are released.
		if (refresher != null) {
			refresher.interrupt();
			refresher = null;
		}

		if (gbuf != null) {
			gbuf.dispose();
			gbuf = null;
		}
		if (buf != null) {
			buf.flush();
			buf = null;
		}
		if (gdatabuf != null) {
			gdatabuf.dispose();
			gdatabuf = null;
		}
		if (databuf != null) {
			databuf.flush();
			databuf = null;
		}
		for (int i=0; i<SymbolLogo.length; i++) {
			if (SymbolLogo[i] != null) {
				SymbolLogo[i].flush();
				SymbolLogo[i] = null;
			}
		}

		super.destroy();
	}

	public void run() {
		Log("RUN()");
		// The wait cursor stays during the first load and becomes a hand once the ticker is
		// usable.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		repaint();

		// After a stop and restart loadStatus is null, so the new thread goes straight to the
		// refresh loop.
		if (loadStatus != null)
			initialLoad();
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// Each run thread starts and stops a refresher of its own, so a start() while the old
		// thread is still finishing after stop() gets a new one that the old thread leaves alone.
		refreshThread r = refresher = new refreshThread(this, frameDelay);
		try {
			r.start();

			while (Thread.currentThread() == thread) {
				GetQuotes(false);
				ReDraw();

				repaint();
				System.gc();
				// Sleeps Frequency seconds between fetches; an interrupt from stop jumps to the
				// catch and leaves the loop.
				Thread.sleep(Frequency*1000);
			}
		} catch (InterruptedException ie) {
		}

		// Stops this run's own refresher, and clears the field only if a newer run has not already
		// replaced it.
		r.interrupt();
		if (refresher == r)
			refresher = null;
	}

	// update gets called by Java when the applet needs repainting
	// overriden so we can plug in our own "double-buffering" implementation
	public void update(Graphics g) {
		// Calls paint directly instead of clearing first, because paint covers the whole area with
		// buf.
		paint(g);
	}

	/**
	 * Reads the whole response into memory, then deserializes one object from it.
	 */
	private Object getResultObject(URL url) throws ClassNotFoundException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(url.openStream());

		try {
		int c;
		while ((c = bis.read()) != -1) {
			out.write(c);
		}
		out.flush();
		} finally {
			bis.close();
		}
		bis = null;

		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())) {
			// Only Vector, Hashtable, String and Object[] are let through, Object[] being part of
			// Vector's serialized form; any other class name throws InvalidClassException before
			// that class is resolved.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals("java.util.Vector") &&
					!name.equals("java.util.Hashtable") &&
					!name.equals("java.lang.String") &&
					!name.equals("[Ljava.lang.Object;"))
					throw new InvalidClassException(name, "unexpected class in quote data");
				return super.resolveClass(desc);
			}
		};
		out.close();
		out = null;

		Object o = ois.readObject();
		ois.close();
		ois = null;
		return o;
	}

	private void GetQuotes(boolean startup) {
		String servurl = null;
		String sym = "";

		// Subtracting the default zone's raw offset makes the calendar fields UTC-based.
		Calendar cal = Calendar.getInstance();
		long cacheBump = cal.getTime().getTime() - TimeZone.getDefault().getRawOffset();
		cal.setTime(new Date(cacheBump));

		// Symbols are joined with '+', for example A+B+C.
		for(int i=0; i<Symbols.length; i++)
			sym += (i>0 ? "+":"") + Symbols[i];

		try {
		// The time parameter joins year, month, day, hour and minute without padding, so it
		// changes each minute and requests in different minutes use different URLs.
		servurl = ServletPath + "?symbol=" + sym +
			(startup? "&startup=y" : "") +
			"&time=" + cal.get(Calendar.YEAR) +
				(cal.get(Calendar.MONTH)+1) +
				cal.get(Calendar.DAY_OF_MONTH) +
				cal.get(Calendar.HOUR_OF_DAY) +
				cal.get(Calendar.MINUTE);
		// The reply must be a Vector of Hashtables in the order of Symbols; any other shape throws
		// a ClassCastException, which the catch below logs.
		Vector v = (Vector)getResultObject(new URL(servurl));

		// Entries are matched by position; a null entry keeps the previous data for that symbol.
		for(int i=0; v!=null && i<v.size(); i++) {
			Hashtable ht = (Hashtable)v.elementAt(i);
			if (ht != null) {
				synchronized(SymbolData) {
					SymbolData[i] = ht;
				}
			}
		}
		} catch (Exception e) {
			Log("error getting quote ["+servurl+"]: "+e);
		}

		// Logos are fetched only during the first load and only for layouts that show them;
		// tracker is non-null at that point because initialLoad created it.
		if (startup && Layout != SMALL) {
			try {
			servurl = ServletPath + "?symbol=" + sym +
				"&mode=logo" +
				(startup? "&startup=y" : "");
			Vector vimgs = (Vector)getResultObject(new URL(servurl));

			for(int i=0; vimgs!=null && i<vimgs.size(); ) {
				Image im = null;
				String src;
				// Each element is a base64 string holding the image file bytes, or null for a
				// symbol with no logo.
				if ((src = (String)vimgs.elementAt(i)) != null) {
					im = Toolkit.getDefaultToolkit().createImage(base64decode(src));
				}
				if (im == null)
					createLogo(Symbols[i], SymbolData[i] != null ?
								(String)SymbolData[i].get("Name") : null);
				// The ID is the symbol index, which is what initialLoad passes to statusID.
				if (im != null)
					tracker.addImage(im, i);
				// The old logo is flushed before the new one takes its slot, and the index
				// advances inside the lock along with the swap.
				synchronized(SymbolLogo) {
					if (SymbolLogo[i] != null) {
						SymbolLogo[i].flush();
						SymbolLogo[i] = null;
					}
					SymbolLogo[i] = im;
					im = null;
					i++;
				}
			}
			} catch (Exception e) {
				Log("error getting logo ["+servurl+"]: "+e);
			}
		}
		servurl = null;
		sym = null;
	}

	private Image createLogo(String sym, String text) {
		// Draws a raised light gray box of logo size with the name centered on it in bold italic.
		Image im = createImage(logoWidth, logoHeight);
		Graphics imgr = im.getGraphics();

		imgr.setColor(Color.lightGray);
		imgr.fill3DRect(0,0,logoWidth,logoHeight, true);

		Font smallfnt = new Font(TextFont, Font.BOLD | Font.ITALIC, TextSize);
		FontMetrics tfm = imgr.getFontMetrics(smallfnt);
		imgr.setFont(smallfnt);
		imgr.setColor(Color.black);

		String n = text == null ? sym : text;
		Vector v = new Vector();   // to hold lines to display
		// While the text is too wide and still has a space, the next line takes the longest run of
		// whole words that fits (at least the first word), and the text continues after the space
		// that follows.
		while (tfm.stringWidth(n) >= logoWidth && n.indexOf(' ') != -1) {
			String line = n.substring(0, n.indexOf(' '));
			String word = "";
			while (tfm.stringWidth(line+word) < logoWidth) {
				line += word;
				int i = n.indexOf(' ', line.length()+1);
				if (i == -1)
					break;
				word = n.substring(line.length(), i);
			}
			v.addElement(line);
			n = n.substring(line.length()+1);
		}
		v.addElement(n);
		n = null;

		// The line step is ascent plus leading, without the descent.
		int fontHeight = tfm.getHeight() - tfm.getDescent();
		// Centers the lines vertically and clamps so the first baseline never sits above the top.
		// Example: logoHeight 40, fontHeight 12, descent 3 and two lines give a first baseline at
		// (40 - 12) / 2 + 3 = 17 and a second at 29.
		int fY = (logoHeight - (fontHeight * (v.size()-1)))/2 + tfm.getDescent();
		if (fY < fontHeight - 1)
			fY = fontHeight - 1;

		for (int i=0; i<v.size(); i++) {
			String line = (String)v.elementAt(i);
			// Each line is centered horizontally.
			imgr.drawString(line, (logoWidth - tfm.stringWidth(line))/2, fY+(fontHeight*i));
			line = null;
		}
		tfm = null;
		v.removeAllElements();
		v = null;
		return im;
	}

	/**
	 * This is the drawing routine where all the work of generating and
	 * drawing our application is done.
	 * Create a Image and get a Graphics to it.
	 * Draw all of our objects with it.
	 * Copy it to the data buffer.
	 *
	 */
	private void ReDraw() {
		Image im = null;
		Graphics imgr = null;
		try {
			// Draws into a fresh image and copies it into databuf at the end, so databuf changes
			// in one copy rather than cell by cell.
			im = createImage(dataWidth, dataHeight);
			imgr = im.getGraphics();

			imgr.setColor(BackgroundColor);
			imgr.fillRect(0, 0, dataWidth, dataHeight);

			Font f = new Font(TextFont, Font.PLAIN, TextSize);
			FontMetrics fm = imgr.getFontMetrics(f);
			int sHeight = fm.getHeight() + fm.getDescent();

			for(int i=0; i<Symbols.length; i++) {
				// Cell origin: cells are stacked down the strip when vertical and side by side
				// when horizontal.
				int x, y;
				if (Direction == VERTICAL) {
					x = 1;
					y = i * SymbolHeight;
				} else {
					x = i * SymbolWidth;
					y = 0;
				}
				// The clip keeps each cell's logo and text from spilling into the next cell.
				imgr.setClip(x, y, SymbolWidth, SymbolHeight);

				if (Layout != SMALL) {
					// draw logo
					Image logo = SymbolLogo[i];
					int dx = logo.getWidth(this);
					int dy = logo.getHeight(this);

					// Logos wider than logoWidth are scaled down to it, keeping their aspect
					// ratio.
					if (dx > logoWidth) {
						dy = Math.round(1.0F * dy * logoWidth / dx);
						dx = logoWidth;
					}

					// MEDIUM draws at half size, centered in a half-size logo box: an 80x20 logo
					// is placed 5,5 into the cell at 40x10, against 10,10 at 80x20 in LARGE.
					if (Layout == MEDIUM) {
						imgr.drawImage(logo, x + (logoWidth-dx)/4, y + (logoHeight-dy)/4, dx/2, dy/2, this);
					} else {
						imgr.drawImage(logo, x + (logoWidth-dx)/2, y + (logoHeight-dy)/2, dx, dy, this);
					}
					logo = null;
				}

				// draw symbol
				Font smallfnt = new Font(TextFont, Font.PLAIN, TextSize);
				imgr.setColor(TextColor);
				imgr.setFont(smallfnt);
				imgr.drawString(Symbols[i], x + sX, y + sY);

				// draw price
				Font font1 = new Font(TextFont, Font.BOLD, TextSize);
				FontMetrics fm1 = imgr.getFontMetrics(font1);
				imgr.setFont(font1);
				imgr.setColor(TextColor);

				String s;
				if (SymbolData[i] != null)
					s = (String)SymbolData[i].get("Price");
				else
					s = null;
				if (s == null)
					s = "??.??";
				// Price is right-aligned at pX, with "??.??" shown until data arrives.
				imgr.drawString(s, x + pX - fm1.stringWidth(s), y + pY);

				// draw change from previous close
				if (SymbolData[i] != null)
					s = (String)SymbolData[i].get("Change");
				else
					s = null;
				if (s == null)
					s = "??.??";
				// Any change not starting with '-' gets UpColor and a '+' prefix, including the
				// "??.??" placeholder.
				if (s.startsWith("-"))
					imgr.setColor(DownColor);
				else {
					imgr.setColor(UpColor);
					s = "+" + s;
				}
				imgr.drawString(s, x + cX - fm1.stringWidth(s), y + cY);

				if (Layout != SMALL) {
					// draw percent change from previous close
					fm1 = imgr.getFontMetrics(smallfnt);
					imgr.setFont(smallfnt);

					if (SymbolData[i] != null)
						s = (String)SymbolData[i].get("PercentChange");
					else
						s = null;
					if (s == null)
						s = "??.??%";
					s = "[" + s + "]";
					imgr.drawString(s, x + pcX - fm1.stringWidth(s), y + pcY);
				}
			}

			// copy image to double buffer
			gdatabuf.drawImage(im, 0, 0, this);
		} catch (Exception e) {
			Log("ReDraw(): "+e.toString());
		}
		// The temporary image and graphics are released even when drawing failed.
		if (imgr != null)
			imgr.dispose();
		if (im != null)
			im.flush();
		imgr = null;
		im = null;
	}

	/**
	 * Scroll is the strip offset, kept in [0, strip length) by normalizeScroll; ScrollChange is
	 * the signed step per DoScroll call.
	 */
	int Scroll = 0;
	int ScrollChange = -1;
	int maxScrollChange = 15;
	int mouseX = -1;
	int mouseY = -1;
	public void DoScroll() {
		// The strip does not move while a mouse button is held.
		if (!mouseClick) {
			if (scrollTime == null || new Date().after(scrollTime)) {
				scrollTime = null;
				Scroll += ScrollChange;
				normalizeScroll();

				// A pause starts when Scroll lands less than |ScrollChange| past a multiple of the
				// cell size. Scroll is then snapped down to that multiple and scrollTime is set
				// ScrollDelay ms ahead. Example: width 150 and step -1, with Scroll reaching 150,
				// give 299/150 = 1 against 300/150 = 2, so it pauses there with no snap.
				if (ScrollDelay > 0) {
					// check if crossing from one symbol to the others
					if ((Direction == VERTICAL &&
								((Scroll + SymbolHeight - ScrollChange*(ScrollChange>=0?1:-1))/SymbolHeight) !=
								((Scroll + SymbolHeight)/SymbolHeight)) ||
							(Direction == HORIZONTAL &&
								((Scroll + SymbolWidth - ScrollChange*(ScrollChange>=0?1:-1))/SymbolWidth) !=
								((Scroll + SymbolWidth)/SymbolWidth))) {
						scrollTime = new Date(new Date().getTime() + ScrollDelay);
						// get back to pure symbol start boundary
						Scroll -= Scroll % (Direction == VERTICAL ? SymbolHeight : SymbolWidth);
					}
				}
			}
			repaint();
		}
	}

	/**
	 * Wraps Scroll back into range by adding or subtracting the strip length once, which suffices
	 * while one step is shorter than the strip.
	 */
	private void normalizeScroll() {
		if (Direction == VERTICAL) {
			if (Scroll < 0)
				Scroll += dataHeight;
			else
			if (Scroll >= dataHeight)
				Scroll -= dataHeight;
		} else {
			if (Scroll < 0)
				Scroll += dataWidth;
			else
			if (Scroll >= dataWidth)
				Scroll -= dataWidth;
		}
	}

	public boolean mouseEnter(Event evt, int x, int y) {
		mouseX = x;
		mouseY = y;
		return true;
	}
	/**
	 * While a button is held, the last position is kept so that mouseUp can still compare it.
	 */
	public boolean mouseExit(Event evt, int x, int y) {
		if (!mouseClick) {
			mouseX = mouseY = -1;
		}
		return true;
	}
	public boolean mouseMove(Event evt, int x, int y) {
		mouseX = x;
		mouseY = y;
		return true;
	}

	/**
	 * Records the press position; mouseUp treats the release as a click only if no drag happened
	 * and the position has not changed.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		mouseX = x;
		mouseY = y;
		mouseClick = true;
		return true;
	}

	public boolean mouseDrag(Event evt, int x, int y) {
		// update scroll position based on movement
		if ((Direction == VERTICAL && y != mouseY) || (Direction == HORIZONTAL && x != mouseX)) {
			// set cursor for draggin'
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

			// The drag delta becomes the new auto-scroll speed, so the ticker keeps moving in the
			// drag direction after release.
			if (Direction == VERTICAL)
				ScrollChange = y-mouseY;
			else
				ScrollChange = x-mouseX;

			// Scroll follows the full, uncapped delta, but the stored speed is capped: a 40-pixel
			// drag with a cap of 14 moves 40 and leaves a speed of 14.
			Scroll += ScrollChange;

			if (Math.abs(ScrollChange) > maxScrollChange)
				ScrollChange = maxScrollChange * (ScrollChange<=0 ? -1 : 1);

			normalizeScroll();
			repaint();
		}

		mouseX = x;
		mouseY = y;
		mouseDrag = true;
		return true;
	}

	public boolean mouseUp(Event evt, int x, int y) {
		// reset cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		if (!mouseDrag && mouseX == x && mouseY == y) {
			int i = getSymbolUnderMouse(mouseX, mouseY);
			if (i == -1)
				Log("Undefined symbol click!?");
			else
				try {
					// Opens ClickURL with the symbol substituted for {SYMBOL}, or appended when
					// the placeholder is absent.
					getAppletContext().showDocument(new URL(ClickURL.indexOf("{SYMBOL}") != -1 ?
						ClickURL.replace("{SYMBOL}", Symbols[i]) : ClickURL + Symbols[i]));
				} catch (MalformedURLException e) {
					Log("bad ClickURL ["+ClickURL+"]: "+e);
				}
		}

		// Releasing outside the applet clears the position, so paint stops highlighting.
		if (!contains(x,y)) {
			mouseX = -1;
			mouseY = -1;
		}
		mouseClick = false;
		mouseDrag = false;
		return true;
	}

	/**
	 * Turns a screen coordinate into an index in the strip. The strip is drawn starting at Scroll,
	 * so the strip position is the coordinate minus Scroll, wrapped by the strip length. Example:
	 * dataWidth 450, cells of 150, Scroll 100 and mX 50 give 50 + 450 - 100 = 400, which is cell
	 * 2.
	 */
	private int getSymbolUnderMouse(int mX, int mY) {
		int offset = 0;
		if (Direction == VERTICAL) {
			offset = mY % dataHeight;
			if (offset < Scroll)
				offset += dataHeight;
			offset -= Scroll;
			return offset / SymbolHeight;
		}

		offset = mX % dataWidth;
		if (offset < Scroll)
			offset += dataWidth;
		offset -= Scroll;
		return offset / SymbolWidth;
	}

	//Paint the applet
	public void paint(Graphics g) {
		try {
		// During the first load only the status text is drawn.
		if (loadStatus != null) {
			gbuf.setColor(BackgroundColor);
			gbuf.fillRect(0, 0, appletWidth, appletHeight);
			
			Font font = new Font(TextFont, Font.BOLD, TextSize);
			FontMetrics fm = gbuf.getFontMetrics(font);
			gbuf.setFont(font);
			gbuf.setColor(TextColor);
			gbuf.drawString(loadStatus, 0, fm.getHeight());
		} else {
			// Draw symbol data from double buffer to main buffer at point of Scroll
			if (Direction == VERTICAL) {
				// Drawing starts one strip length before Scroll and repeats until past the applet
				// edge, so wrapped copies fill the view: with dataWidth 450, Scroll 100 and width
				// 600, copies land at -350, 100 and 550.
				for (int p=Scroll-dataHeight; p<appletHeight; p+=dataHeight) {
					gbuf.drawImage(databuf, 0, p, this);
				}
			} else {
				for (int p=Scroll-dataWidth; p<appletWidth; p+=dataWidth) {
					gbuf.drawImage(databuf, p, 0, this);
				}
			}

			// The highlight box goes around the cell under the pointer; offset is the pointer's
			// distance into that cell.
			if (!mouseDrag && mouseX != -1 && mouseY != -1 && contains(mouseX, mouseY)) {
				int offset;
				if (Direction == VERTICAL) {
					if (mouseY > Scroll)
						offset = (mouseY - Scroll) % SymbolHeight;
					else
						offset = ((mouseY - Scroll - dataHeight) % SymbolHeight) + SymbolHeight;
				} else {
					// Left of Scroll, the pointer is over the earlier copy. Java's % gives a
					// negative remainder there, so one cell is added: with Scroll 100, dataWidth
					// 450, cells of 150 and mouseX 50, -500 % 150 = -50, plus 150 gives 100.
					if (mouseX > Scroll)
						offset = (mouseX - Scroll) % SymbolWidth;
					else
						offset = ((mouseX - Scroll - dataWidth) % SymbolWidth) + SymbolWidth;
				}
				gbuf.setColor(HighlightColor);
				if (Direction == VERTICAL)
					gbuf.drawRect(0, mouseY - offset, SymbolWidth-1, SymbolHeight-2);
				else
					gbuf.drawRect(mouseX - offset, 0, SymbolWidth-gapWidth-2, SymbolHeight-2);
			}
		}
		} catch (Exception e) {
			Log("paint():"+e.toString());
		}
		// buf is copied out even if composing it failed, showing its last contents.
		g.drawImage(buf, 0, 0, this);
	}


	//Get Applet information
	public String getAppletInfo() {
		return Version+", "+Copyright;
	}

	//Get parameter info
	public String[][] getParameterInfo() {
		// Describes the parameters for the browser; init does not read this table.
		return new String[][] {
			{"Symbols",		"String",	"List of stock symbols delimited by space"},
			{"Layout",		"String",	"Layout of data (small, medium, large)"},
			{"Direction",		"String",	"Scrolling direction (horizontal)"},
			{"Speed",		"String",	"Initial scrolling speed (-1)"},
			{"Pause",		"String",	"Time (in ms) to pause at each symbol (0)"},
			{"GapWidth",		"String",	"Amount of gap to put between symbols (10)"},
			{"BackgroundColor",	"String",	"Color of applet background (white)"},
			{"HighlightColor",	"String",	"Color of highlight for selected symbol"},
			{"UpColor",		"String",	"Color for positive change (green)"},
			{"DownColor",		"String",	"Color for negative change (red)"},
			{"TextColor",		"String", 	"Color of text (black)"},
			{"TextFont",		"String",	"Font name to use for text (helvetica)"},
			{"TextSize",		"String",	"Font size (in points) to use for text (11)"},
			{"ServletPath",		"String",	"path to quote servlet (/servlet/com.novell.stockticker.StockTickerServlet)"},
			{"ClickURL",		"String",	"URL to launch when symbol is clicked ({SYMBOL} substituted)"},
			{"Frequency",		"String",	"Frequency (in seconds) to refresh quotes (60)"}
		};
	}

	/**
	 * Accepts the listed color names in any case, and anything else through Color.decode (for
	 * example "#FF8800" or "0xFF8800"); null or an unparsable value gives black.
	 */
	private Color parseColor(String s) {
		Color c = Color.black;
		if (s != null) {
			if (s.equalsIgnoreCase("WHITE"))
				c = Color.white;
			else
			if (s.equalsIgnoreCase("BLACK"))
				c = Color.black;
			else
			if (s.equalsIgnoreCase("RED"))
				c = Color.red;
			else
			if (s.equalsIgnoreCase("GREEN"))
				c = Color.green;
			else
			if (s.equalsIgnoreCase("BLUE"))
				c = Color.blue;
			else
			if (s.equalsIgnoreCase("CYAN"))
				c = Color.cyan;
			else
			if (s.equalsIgnoreCase("MAGENTA"))
				c = Color.magenta;
			else
			if (s.equalsIgnoreCase("YELLOW"))
				c = Color.yellow;
			else
			if (s.equalsIgnoreCase("GRAY"))
				c = Color.gray;
			else
			if (s.equalsIgnoreCase("LIGHTGRAY"))
				c = Color.lightGray;
			else
			if (s.equalsIgnoreCase("ORANGE"))
				c = Color.orange;
			else
			if (s.equalsIgnoreCase("PINK"))
				c = Color.pink;
			else
			if (s.equalsIgnoreCase("DARKGRAY"))
				c = Color.darkGray;
			else {
				try {
					c = Color.decode(s);
				} catch(NumberFormatException e) {}
			}
		}
		return c;
	}

	public static final byte[] base64decode(String s) {
		int i = 0;
		int j = 0;
		byte decoded[] = null;
		if (s == null)
			return null;
		byte encoded[] = s.getBytes();
		// skip trailing '=' padding
		i = encoded.length;
		// Trailing '=' are counted off so that the output length can be computed.
		while (encoded[i - 1] == '=')
			i--;

		// Output size is the character count without padding, minus one per group of four: 8
		// characters with one '=' give 7 - 2 = 5 bytes.
		decoded = new byte[i - encoded.length / 4];
		// map base64 characters to their 6-bit values
		for(i = 0; i < encoded.length; i++)
			if(encoded[i] == '=')
				encoded[i] = 0;
			else
			if(encoded[i] == '/')
				encoded[i] = 63;
			else
			if(encoded[i] == '+')
				encoded[i] = 62;
			else
			if(encoded[i] >= '0' && encoded[i] <= '9')
				encoded[i] += 52 - '0';
			else
			if(encoded[i] >= 'a' && encoded[i] <= 'z')
				encoded[i] -= 'a' - 26;
			else
			if(encoded[i] >= 'A' && encoded[i] <= 'Z')
				encoded[i] -= 'A';
		i = 0;
		j = 0;
		// Each group of four 6-bit values packs into three bytes.
		for (; i < decoded.length - 2; i += 3) {
			decoded[i] = (byte)(((encoded[j] << 2) & 0xFF) | ((encoded[j + 1] >>> 4) & 0x03));
			decoded[i + 1] = (byte)(((encoded[j + 1] << 4) & 0xFF) | ((encoded[j + 2] >>> 2) & 0x0F));
			decoded[i + 2] = (byte)(((encoded[j + 2] << 6) & 0xFF) | ((encoded[j + 3]) & 0x3F));
			j += 4;
		}

		// The one or two bytes left over come from the final, padded group.
		if(i < decoded.length)
			decoded[i] = (byte)(((encoded[j] << 2) & 0xFF) | ((encoded[j + 1] >>> 4) & 0x03));
		if(++i < decoded.length)
			decoded[i] = (byte)(((encoded[j + 1] << 4) & 0xFF) | ((encoded[j + 2] >>> 2) & 0x0F));
		return decoded;
	}

	private void Log(String s) {
		// Writes each message to standard error, prefixed with a 12-hour hh:mm:ss time.
		DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		System.err.println(formatter.format(new Date())+": "+s);
	}
}
