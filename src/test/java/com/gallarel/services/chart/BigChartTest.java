/*
 * Checks the big line and scatter chart services through the servlet on two 3000-row tables and
 * five SQL sources registered under report RPT0001. Each request posts the source, a JSON view
 * description and patch size 500, with a distinct hashcode key per request. The tests cover
 * down-sampling to the view port, Y ranges, reuse of cached data after the tables change, what the
 * cache key includes, and CacheInfo expiry on its own. They also check that a slow keyed chart
 * stays in CancelManager's list until session time expires it and then ends with -99. Setup drops
 * leftovers before creating anything, and teardown drops the same objects.
 */
package com.gallarel.services.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.gallarel.Data.CancelManager;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * BigLineChart and BigScatterChart through DataSetServlet, over 3000 rows of tables of
 * their own (T_ICH_LINE, T_ICH_SCAT) and MTX_SQL rows ICH_* of report RPT0001 (ICH_SLOW sleeps
 * 20 s without locking a table, so the drop at the end does not wait for it).
 */
public class BigChartTest extends ServletTestSupport {

	private static final String LINE = "com.gallarel.services.chart.BigLineChart";
	private static final String SCATTER = "com.gallarel.services.chart.BigScatterChart";
	/**
	 * An all-zero zoom box, which the tests pair with answers covering the whole data range.
	 */
	private static final String NO_ZOOM = "\"Zoom\":{\"X1\":0,\"Y1\":0,\"X2\":0,\"Y2\":0}";

	@BeforeAll
	public static void createData() throws Exception {
		// Dropping first keeps a failed earlier run from making CREATE TABLE fail or duplicating
		// MTX_SQL rows.
		dropData();
		try (Connection conn = new Generator().getConnectionDefault()) {
			// Autocommit makes the tables and SQL rows visible to the servlet's own connections at
			// once.
			conn.setAutoCommit(true);
			for (String t : new String[] { "T_ICH_LINE", "T_ICH_SCAT" }) {
				conn.createStatement().execute("CREATE TABLE " + t + " (ID INT, XL VARCHAR(20), V1 NUMERIC, V2 NUMERIC)");
				// ID i runs 0..2999 and XL is 'L' followed by i. V1 = i % 100 spans 0..99, and V2
				// = 200 - i % 37 spans 164..200; for example, i = 40 gives V1 40 and V2 197.
				conn.createStatement().execute("INSERT INTO " + t + " SELECT i, 'L' || i, i % 100, 200 - i % 37 FROM generate_series(0, 2999) i");
			}
			PreparedStatement ps = conn.prepareStatement("INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, SQL_NAME, DBMS_CODE, SQL_TEXT, ISENCRYPT) VALUES ('RPT0001', ?, ?, 'SAMPLE', ?, 'N')");
			// ICH_UP and ICH_LOW differ only in the case of the quoted prefix. ICH_SLOW returns
			// the same four columns from generate_series without reading either table.
			String[][] rows = { { "ICH_LINE", "SELECT ID, XL, V1, V2 FROM T_ICH_LINE ORDER BY ID" },
					{ "ICH_SCAT", "SELECT ID, XL, V1, V2 FROM T_ICH_SCAT ORDER BY ID" },
					{ "ICH_UP", "SELECT ID, 'A' || XL AS XL, V1, V2 FROM T_ICH_LINE ORDER BY ID" },
					{ "ICH_LOW", "SELECT ID, 'a' || XL AS XL, V1, V2 FROM T_ICH_LINE ORDER BY ID" },
					{ "ICH_SLOW", "SELECT i AS ID, 'L' || i AS XL, i AS V1, i AS V2 FROM generate_series(0, 2999) i, pg_sleep(20)" } };
			for (String[] r : rows) {
				ps.setString(1, r[0]);
				// SQL_NAME is the id followed by " name", for example "ICH_LINE name".
				ps.setString(2, r[0] + " name");
				ps.setString(3, r[1]);
				ps.executeUpdate();
			}
		}
	}

	@AfterAll
	public static void dropData() throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.setAutoCommit(true);
			conn.createStatement().execute("DROP TABLE IF EXISTS T_ICH_LINE");
			conn.createStatement().execute("DROP TABLE IF EXISTS T_ICH_SCAT");
			// The backslash escapes the underscore so LIKE matches the literal prefix ICH_ rather
			// than ICH followed by any one character.
			conn.createStatement().execute("DELETE FROM MTX_SQL WHERE REPORT_CODE = 'RPT0001' AND SQL_ID LIKE 'ICH\\_%'");
		}
	}

	/**
	 * Commits immediately, so a later chart request can only show the old values if it is answered
	 * from cached data.
	 */
	private static void update(String sql) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.setAutoCommit(true);
			conn.createStatement().execute(sql);
		}
	}

	private String chart(String className, String dataSource, String view, String key) throws Exception {
		// The hashcode key is what the cancel registry and the SID request use to find this
		// request.
		return post("PACKET", packet(className, param("#DATA_SOURCE#", dataSource) + param("#VIEW_INFO#", view) + param("#PATCH_SIZE#", "500"), ""),
				"ENC", "false", "OUT", "1", "hashcode", key);
	}

	private static JsonObject json(String answer) {
		return JsonParser.parseString(answer).getAsJsonObject();
	}

	private static JsonArray data(JsonObject answer, int series, String name) {
		// Asserting the name as well catches series returned in a different order.
		JsonObject s = answer.getAsJsonArray("SERIES").get(series).getAsJsonObject();
		assertEquals(name, s.get("Name").getAsString());
		return s.getAsJsonArray("Data");
	}

	private static void assertWithin(JsonObject point, String field, double min, double max) {
		double v = point.get(field).getAsDouble();
		assertTrue(v >= min && v <= max, field + "=" + v + " not in " + min + ".." + max);
	}

	/**
	 * S1 plots V1 and S2 plots V2 on a 300 by 200 port, with X labels from XL. The cache fragment
	 * must be empty or start with a comma.
	 */
	private static String lineView(String zoom, String cache) {
		return "{\"Series\":[{\"Name\":\"S1\",\"Field\":\"V1\"},{\"Name\":\"S2\",\"Field\":\"V2\"}],\"ViewPort\":{\"Width\":300,\"Height\":200},"
				+ "\"XAxis\":{\"Field\":\"XL\"}," + zoom + cache + "}";
	}

	@Test
	public void lineChartDownSampledAndCached() throws Exception {
		signIn("admin");
		// ExpireMinutes 0 is always expired (see cacheExpiresAfterItsMinutes), so this request
		// reads the table fresh and refills the cache.
		String first = chart(LINE, "ICH_LINE", lineView(NO_ZOOM, ",\"Cache\":{\"ExpireMinutes\":0}"), "K-ICH-L1");
		JsonObject answer = json(first);
		assertEquals(0, answer.getAsJsonObject("VIEW").get("YMin").getAsInt());
		assertEquals(200, answer.getAsJsonObject("VIEW").get("YMax").getAsInt());
		JsonArray s1 = data(answer, 0, "S1");
		// 301 points for a width of 300: one for each X pixel from 0 through 300 inclusive.
		assertEquals(301, s1.size());
		assertEquals(301, answer.getAsJsonArray("XValues").size());
		assertEquals(301, data(answer, 1, "S2").size());
		for (JsonElement p : s1) {
			assertWithin(p.getAsJsonObject(), "X1", 0, 300);
			// Both Y bounds stay within V1's 0..99 range.
			assertWithin(p.getAsJsonObject(), "Y1", 0, 99);
			assertWithin(p.getAsJsonObject(), "Y2", 0, 99);
		}
		assertEquals("{\"X1\":300,\"Y1\":95,\"Y2\":99,\"X2\":2999}", s1.get(300).toString());

		// Later requests without expiry are answered from the cache, a zoom from its raw data.
		update("UPDATE T_ICH_LINE SET V1 = V1 + 1000");
		// After V1 was raised by 1000, a request without expiry must still return a byte-identical
		// body, which shows it came from the cache.
		assertEquals(first, chart(LINE, "ICH_LINE", lineView(NO_ZOOM, ""), "K-ICH-L2"));
		JsonObject zoomed = json(chart(LINE, "ICH_LINE", lineView("\"Zoom\":{\"X1\":1000,\"Y1\":0,\"X2\":1999,\"Y2\":1}", ""), "K-ICH-L3"));
		// YMax stays 200 and the first label is L1000: the zoom is cut from the cached rows rather
		// than the updated table.
		assertEquals(200, zoomed.getAsJsonObject("VIEW").get("YMax").getAsInt());
		assertEquals("L1000", zoomed.getAsJsonArray("XValues").get(0).getAsString());
		for (JsonElement p : data(zoomed, 0, "S1")) {
			assertWithin(p.getAsJsonObject(), "X1", 0, 300);
			assertWithin(p.getAsJsonObject(), "X2", 1000, 1999);
		}
		// Forcing expiry rereads the table: YMax 1099 is the new V1 maximum, 99 + 1000, above V2's
		// 200.
		assertEquals(1099, json(chart(LINE, "ICH_LINE", lineView(NO_ZOOM, ",\"Cache\":{\"ExpireMinutes\":0}"), "K-ICH-L4"))
				.getAsJsonObject("VIEW").get("YMax").getAsInt());
	}

	// The cache key covers the X axis and the case inside quoted literals; a request with no key is not cancelled.
	@Test
	public void lineChartCacheKeyAndRequestWithoutKey() throws Exception {
		signIn("admin");
		// Fills the cache for ICH_UP, whose labels start with AL.
		chart(LINE, "ICH_UP", lineView(NO_ZOOM, ",\"Cache\":{\"ExpireMinutes\":0}"), "K-ICH-C1");
		// ICH_LOW differs only by 'a' versus 'A' inside a literal; getting aL0 instead of the
		// cached AL0 shows the key keeps that case.
		assertEquals("aL0", json(chart(LINE, "ICH_LOW", lineView(NO_ZOOM, ""), "K-ICH-C2")).getAsJsonArray("XValues").get(0).getAsString());
		// The same source with ID as the X field answers "0", so the X axis is part of the key.
		assertEquals("0", json(chart(LINE, "ICH_UP", lineView(NO_ZOOM, "").replace("\"XL\"", "\"ID\""), "K-ICH-C3")).getAsJsonArray("XValues").get(0).getAsString());
		// SID #009 with a key that matches no running request answers an empty body.
		assertEquals("", post("SID", "#009", "hashcode", "K-ICH-NOT-RUNNING"));
		// Without a hashcode the request still runs and returns data.
		assertEquals("AL0", json(post("PACKET", packet(LINE, param("#DATA_SOURCE#", "ICH_UP") + param("#VIEW_INFO#", lineView(NO_ZOOM, ",\"Cache\":{\"ExpireMinutes\":0}")), ""), "ENC", "false", "OUT", "1"))
				.getAsJsonArray("XValues").get(0).getAsString());
	}

	@Test
	public void scatterChartDownSampledAndCached() throws Exception {
		signIn("admin");
		String series = "{\"Series\":[{\"Name\":\"P1\",\"X\":\"ID\",\"Y\":\"V1\"},{\"Name\":\"P2\",\"X\":\"ID\",\"Y\":\"V2\"}],\"ViewPort\":{\"Width\":100,\"Height\":50},";
		JsonObject answer = json(chart(SCATTER, "ICH_SCAT", series + NO_ZOOM + ",\"Cache\":{\"ExpireMinutes\":0}}", "K-ICH-S1"));
		// X spans the IDs 0..2999, and Y spans both series, 0..200.
		assertEquals("{\"XMin\":0,\"YMin\":0,\"XMax\":2999,\"YMax\":200}", answer.getAsJsonObject("VIEW").toString());
		JsonArray p1 = data(answer, 0, "P1");
		JsonArray p2 = data(answer, 1, "P2");
		// One point per pixel of the 100x50 view port at most, and none lost from an empty pixel.
		assertTrue(p1.size() + p2.size() <= 101 * 51 && p1.size() > 500 && p2.size() > 100, p1.size() + "+" + p2.size());
		for (JsonElement p : p2) {
			assertWithin(p.getAsJsonObject(), "X", 0, 2999);
			// P2 values lie in V2's range 164..200.
			assertWithin(p.getAsJsonObject(), "Y", 164, 200);
		}

		update("UPDATE T_ICH_SCAT SET V2 = V2 + 1000");
		// With V2 raised by 1000, the answer should still use cached data: YMax stays 200. No P2
		// point falls in the 0..150 Y box, because cached V2 values are 164 or more.
		JsonObject zoomed = json(chart(SCATTER, "ICH_SCAT", series + "\"Zoom\":{\"X1\":1000,\"Y1\":0,\"X2\":1999,\"Y2\":150}}", "K-ICH-S2"));
		assertEquals(200, zoomed.getAsJsonObject("VIEW").get("YMax").getAsInt());
		assertEquals(0, data(zoomed, 1, "P2").size());
		for (JsonElement p : data(zoomed, 0, "P1")) {
			assertWithin(p.getAsJsonObject(), "X", 1000, 1999);
		}
		// Expiry forces a reread: 1200 is the new V2 maximum, 200 + 1000.
		assertEquals(1200, json(chart(SCATTER, "ICH_SCAT", series + NO_ZOOM + ",\"Cache\":{\"ExpireMinutes\":0}}", "K-ICH-S3"))
				.getAsJsonObject("VIEW").get("YMax").getAsInt());
	}

	@Test
	public void cacheExpiresAfterItsMinutes() throws Exception {
		Date now = new Date();
		Date ago90s = new Date(now.getTime() - 90000);
		// The no-argument CacheInfo is not expired even for the epoch date.
		CacheInfo never = new CacheInfo();
		// For an empty object, the asserts require a default window longer than zero and shorter
		// than 90 seconds.
		CacheInfo oneMinute = new CacheInfo(JsonParser.parseString("{}"));
		CacheInfo always = new CacheInfo(JsonParser.parseString("{\"ExpireMinutes\":0}"));
		assertFalse(never.IsExpired(new Date(0)));
		assertFalse(oneMinute.IsExpired(now));
		assertTrue(oneMinute.IsExpired(ago90s));
		assertTrue(always.IsExpired(now));
	}

	private static ICancelSupport registered(String className, String key) {
		// Scans CancelManager's static list for the entry of exactly this class with this execute
		// key, returning null if there is none.
		for (ICancelSupport cs : CancelManager.mCancelSupportList) {
			if (cs.getClass().getName().equals(className) && key.equals(cs.getExecuteKey())) return cs;
		}
		return null;
	}

	@ParameterizedTest
	@ValueSource(strings = { LINE, SCATTER })
	public void runningChartOutlivesOtherRequestsUntilItsTimeOrCancel(String className) throws Exception {
		signIn("admin");
		// Adding the class name's hash keeps the two parameter runs on different keys.
		String key = "K-ICH-SLOW-" + className.hashCode();
		String view = className.equals(LINE) ? lineView(NO_ZOOM, ",\"Cache\":{\"ExpireMinutes\":0}")
				: "{\"Series\":[{\"Name\":\"P1\",\"X\":\"ID\",\"Y\":\"V1\"}],\"ViewPort\":{\"Width\":100,\"Height\":50}," + NO_ZOOM + ",\"Cache\":{\"ExpireMinutes\":0}}";
		long start = System.currentTimeMillis();
		// Runs on its own thread because ICH_SLOW keeps the request busy for its 20-second sleep.
		CompletableFuture<String> running = CompletableFuture.supplyAsync(() -> {
			try {
				return chart(className, "ICH_SLOW", view, key);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, Executors.newSingleThreadExecutor());
		ICancelSupport chart = null;
		// Polls every 100 ms for up to 5 s. The list itself is checked for null because it may not
		// exist before the first registration.
		while (chart == null && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(100);
			chart = CancelManager.mCancelSupportList == null ? null : registered(className, key);
		}
		// Another keyed request ends and sweeps the registry: the running chart is not expired.
		assertTrue(chart("com.gallarel.services.chart.BigLineChart", "NO_SUCH_SOURCE", lineView(NO_ZOOM, ""), "K-ICH-OTHER").contains("DataSource not found"));
		// The same instance must still be registered and not yet expired.
		assertTrue(registered(className, key) == chart && !chart.IsExpired());
		try {
			// With SESSION_TIME at 1, the chart is expected to be expired by 2.1 s after its
			// creation date. The finally block restores 0 so later requests are not expired.
			XMatrix.SESSION_TIME = 1;
			Thread.sleep(Math.max(0, chart.getCreateDate().getTime() + 2100 - System.currentTimeMillis()));
			assertTrue(chart.IsExpired());
		} finally {
			XMatrix.SESSION_TIME = 0;
		}
		// SID #009 with this key answers an empty body, and the running request then ends with
		// retCode -99.
		assertEquals("", post("SID", "#009", "hashcode", key));
		assertTrue(running.get().contains("\"retCode\":\"-99\""));
		// Finishing within 10 s, well short of the 20-second sleep, shows the query was stopped
		// rather than run to completion.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
