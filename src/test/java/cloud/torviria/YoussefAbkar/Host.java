package cloud.torviria.YoussefAbkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, and no more: creates each service when first asked, delivers
 * startService / startForegroundService intents and sent PendingIntents to onStartCommand, hands bindService the
 * service's real binder, gives ShadowMediaPlayer the media info a device would read from the file, and idles the
 * main looper while background threads finish. It also serves the podcast's feed and episodes on this machine
 * (the feed host podcast.example is reached through the JVM's http.proxyHost/http.proxyPort).
 */
public final class Host {
	/**
	 * Only the host and path matter: the proxy settings send every request to the local server,
	 * which answers by path.
	 */
	public static final String FEED = "http://podcast.example/feed.xml";
	public static final String[] TITLES = {"Welcome to the show", "Tuning an old radio", "Letters from listeners"};
	public static final int[] SECONDS = {30, 45, 60};

	/** Feed answers 500 while set; episode downloads are slowed while set. */
	public static volatile boolean feedFails;
	public static volatile boolean slowDownloads;
	/**
	 * Written on the HTTP server's thread and read on the test thread, hence volatile.
	 */
	public static volatile int feedRequests;

	private static HttpServer server;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Class<?>, IBinder> binders = new HashMap<>();
	/**
	 * Counts up over the JVM's life and start() does not reset it, so each onStartCommand gets a
	 * new id.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * Maps a zero-based index to a one-based file name: episodeUrl(0) ends in episode-1.wav.
	 */
	public static String episodeUrl(int i) {
		return "http://podcast.example/episodes/episode-" + (i + 1) + ".wav";
	}

	/** Call first in each test: a fresh system (no services yet) and the local feed server. */
	public static void start() throws Exception {
		services.clear();
		binders.clear();
		feedFails = false;
		slowDownloads = false;
		feedRequests = 0;
		// the app's statics outlive a test in this JVM; a device starts each run with a fresh process
		Podcast26466_PlaylistManager.setPlaylist(null);
		setStatic(Podcast26466_PlaylistManager.class, "status", PlaylistStatus.NONE);
		setStatic(AudioCacheService.class, "audioCaches", null);
		// Otherwise receivers registered by the last test's screens would still get this test's
		// broadcasts.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server is made once per JVM and kept across tests; only the flags above are reset.
		if (server == null) {
			// Port 0 lets the system choose a free port, which is read back below for the proxy
			// setting.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				byte[] body = null;
				String type = "audio/x-wav";
				if (path.equals("/feed.xml")) {
					feedRequests++;
					body = feedFails ? null : feed().getBytes(StandardCharsets.UTF_8);
					type = "application/rss+xml";
				} else if (path.startsWith("/episodes/episode-")) {
					// Every digit in the path forms the number: /episodes/episode-2.wav gives 2,
					// so index 1.
					int i = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
					body = i >= 0 && i < SECONDS.length ? wav(SECONDS[i]) : null;
				}
				if (body == null) {
					// The status follows feedFails rather than the path: while it is set, unknown
					// episode paths also get 500. Length -1 means no body.
					exchange.sendResponseHeaders(feedFails ? 500 : 404, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// Sent in 16 KiB chunks so slowDownloads can pause between them. Episode 2 (45
					// s, 360,044 bytes) takes 22 chunks, about 2.2 s when slowed.
					for (int off = 0; off < body.length; off += 16384) {
						out.write(body, off, Math.min(16384, body.length - off));
						if (slowDownloads) {
							Thread.sleep(100);
						}
					}
				} catch (Exception ignored) {
					// the client went away (a cancelled download)
				}
			});
			server.start();
		}
		// Every plain-http request in this JVM goes through the local server as its proxy, so the
		// example host never has to resolve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Durations come from the WAV headers of the served or cached files; see mediaInfo.
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// Only the remote URLs get a title and an artist.
		for (int i = 0; i < TITLES.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episodeUrl(i), new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_TITLE, TITLES[i]);
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episodeUrl(i), new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcast 26466");
		}
	}

	/**
	 * getDeclaredField finds only fields declared on cls itself, not inherited ones, and throws
	 * when the name is absent.
	 */
	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A field of the object's own class, as the tests read and set a screen's state. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// The cast is unchecked, so a wrong expected type fails at the caller's assignment,
			// not here.
			return (T) field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Opens the launcher screen as a user does and waits until its rows are laid out. */
	public static Podcast26466 openList() {
		// setup() runs create through resume, but the rows appear only after work the main looper
		// has to idle through, hence the wait.
		Podcast26466 screen = Robolectric.buildActivity(Podcast26466.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		if (!waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == TITLES.length && list.getChildCount() > 0)) {
			throw new AssertionError("rows");
		}
		return screen;
	}

	static String feed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Podcast 26466</title>");
		for (int i = 0; i < TITLES.length; i++) {
			rss.append("<item><title>").append(TITLES[i]).append("</title><description>Episode ").append(i + 1)
					.append(" of the sample feed.</description><pubDate>").append(10 + i)
					.append(" Nov 2026 08:00:00 GMT</pubDate><enclosure url=\"").append(episodeUrl(i))
					.append("\" type=\"audio/x-wav\"/><itunes:duration>0:").append(SECONDS[i] % 60 == 0 ? "01:00" : SECONDS[i])
					.append("</itunes:duration></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/** A mono 8 kHz 8-bit PCM WAV file of the given length: a header and a quiet tone. */
	static byte[] wav(int seconds) {
		int rate = 8000;
		int size = rate * seconds;
		// A 44-byte header plus one byte per sample: 30 s gives 240,044 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + 44);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		// The RIFF size counts everything after these 8 bytes: the 36 remaining header bytes plus
		// the samples.
		le(out, 36 + size, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		// A 16-byte fmt chunk: PCM (1), one channel, 8000 samples/s, 8000 bytes/s, block align 1,
		// 8 bits per sample.
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, size, 4);
		for (int i = 0; i < size; i++) {
			// 8-bit WAV samples are unsigned, with silence at 128; this tone swings up to 20
			// either side.
			out.write(128 + (int) (20 * Math.sin(i * 0.3)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so the value comes out least
			// significant byte first.
			out.write(value >> (8 * i));
		}
	}

	/** What a device reads from the file's header: its length. Null (unplayable) when it is no WAV file. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
		try {
			// DataSource holds its source string in a field, so it is read by reflection.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String source = (String) field.get(dataSource);
			byte[] header = new byte[44];
			try (InputStream in = source.startsWith("http") ? new URL(source).openStream()
					: new FileInputStream(new File(source.replaceFirst("^file://", "")))) {
				// readFully throws on anything shorter than 44 bytes, and the catch below turns
				// that into null.
				new DataInputStream(in).readFully(header);
			}
			if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
				return null;
			}
			// Bytes 40-43 hold the data size, little-endian. The top byte is widened to long so it
			// cannot make the value negative.
			long dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (long) (header[43] & 0xff) << 24;
			// Only bytes 28-30 of the byte rate are read, which covers rates below 16,777,216
			// bytes/s.
			long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16;
			// Duration in ms: 240,000 data bytes * 1000 / 8000 bytes/s = 30,000 for episode 1.
			return new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000 / byteRate), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One instance per class per test, created by whichever caller asks first.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// onCreate called directly: the controller's create() idles the main looper, which would run posted
			// binds (making a second instance) and later start commands before the one that asked for this service
			service = Robolectric.buildService(cls).get();
			services.put(cls, service);
			service.onCreate();
		}
		return (T) service;
	}

	static ComponentName startService(Intent intent) {
		final ComponentName component = intent.getComponent();
		// Posted rather than run at once, as the system delivers start commands after the caller
		// returns. Commands run in the order they were posted.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				service(Class.forName(component.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		return component;
	}

	static boolean bindService(Intent intent, ServiceConnection connection) {
		final ComponentName component = intent.getComponent();
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
				// Every client gets the binder from the first onBind, as the system does.
				IBinder binder = binders.get(cls);
				if (binder == null) {
					binder = service(cls).onBind(intent);
					binders.put(cls, binder);
				}
				connection.onServiceConnected(component, binder);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		// Returns true at once; the connection is called back only when the main looper runs.
		return true;
	}

	/** Runs the main looper, letting background threads work, until the condition holds or 20 s pass. */
	public static boolean waitFor(BooleanSupplier condition) {
		// Each pass idles the looper, checks, then sleeps 20 ms so background threads get time,
		// for about 1000 passes at most.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** Lets posted work and background threads finish for a moment. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		// Always takes the full 300 ms, because the condition only turns true when the time is up.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Moves the device's clock on, as playback does. */
	public static void play(Duration duration) {
		// Advances the main looper's clock and runs what falls due, so playback moves on without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
