/*
 * Runs the launcher activity under Robolectric against one local HTTP server that answers both the
 * routing query and Parse's event posts. Each routing request blocks in its handler until a test
 * releases the gate. A test can therefore look at the screen while the progress dialog is up, then
 * let exactly one answer through and idle the main looper until the screen shows it. Event posts
 * are queued for event() to search by name. The static state is shared by every test, so reset()
 * clears most of it first.
 */
package com.dorribex.thirtyeight;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** What the screen does, against a server on 127.0.0.1 that answers a routing query when the test lets it. */
@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {

    /**
     * Each release lets exactly one blocked routing request through; reset drains permits a test
     * left unused, so they cannot answer the next test's first query early.
     */
    private static final Semaphore gate = new Semaphore(0);
    /**
     * Full request URIs of routing queries, in arrival order.
     */
    private static final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    /**
     * Each post as the path after /events/ followed by its body; reset never clears it, so event()
     * skips older entries by name.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Body the next released routing request returns; volatile because server threads read it
     * while the test thread sets it.
     */
    private static volatile String answer;

    private ActivityController<? extends Activity> controller;
    private DetailsFragment fragment;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port, and the real one is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "{}";
            if (path.startsWith("/events/")) {
                // substring(8) drops the eight characters of "/events/", so an entry reads like
                // Reverse_Button_Click{...}, which event() matches by name and brace.
                events.add(path.substring(8) + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            } else {
                queries.add(exchange.getRequestURI().toString());
                // Blocks this server thread, not the test; the cached pool still serves event
                // posts meanwhile.
                gate.acquireUninterruptibly();
                body = answer;
            }
            // A body starting with {"error is sent with status 500, which the error test's
            // StatusCode and log assertions expect.
            exchange.sendResponseHeaders(body.startsWith("{\"error") ? 500 : 200, body.length());
            exchange.getResponseBody().write(body.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        // Set once before any test creates the application, so both the routing client and Parse
        // reach this server.
        System.setProperty("waze.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("parse.server", System.getProperty("waze.server") + "/");
    }

    @Before
    public void reset() {
        gate.drainPermits();
        queries.clear();
        // Default answer: one route named 38 of 30 + 30 seconds, one minute in all.
        answer = route("38", 30, 30);
    }

    private static String route(String name, int seconds, int moreSeconds) {
        return "{\"response\":{\"routeName\":\"" + name + "\",\"results\":[{\"segmentId\":1,\"crossTime\":"
                + seconds + "},{\"segmentId\":2,\"crossTime\":" + moreSeconds + "}]}}";
    }

    private void open() throws Exception {
        controller = Launch.launcherActivity().setup();
        // The activity adds a single fragment, so index 0 is the DetailsFragment.
        fragment = (DetailsFragment) ((FragmentActivity) controller.get())
                .getSupportFragmentManager().getFragments().get(0);
    }

    private void answer(BooleanSupplier done) {
        // Releases one permit, then idles the main looper until done holds or ten seconds pass; a
        // timeout is not an error here, so the assertions that follow catch it.
        gate.release();
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
        }
    }

    private void answer() {
        answer(() -> !fragment.mDialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private int circle() {
        // Robolectric records which drawable resource built the background, so the colour band is
        // compared by resource id.
        return shadowOf(fragment.travelTimeCircle.getBackground()).getCreatedFromResId();
    }

    private static String event(String name) throws InterruptedException {
        String event;
        do {
            // Waits up to 20 seconds per poll and discards other names; a timeout yields the
            // string "null", so the caller's contains check fails instead of throwing.
            event = events.poll(20, TimeUnit.SECONDS);
        } while (event != null && !event.startsWith(name + "{"));
        return String.valueOf(event);
    }

    @Test
    public void opensInStoredDirectionAndShowsFirst38AlternativesMinutes() throws Exception {
        // The first alternative with 38 in its name is used: 120 + 375 = 495 seconds, 495 / 60 = 8
        // minutes, inside the medium band of 480 to 899 seconds; 38 B would give 20 and heavy.
        answer = "{\"alternatives\":[" + route("1", 60, 0) + "," + route("38 A", 120, 375) + ","
                + route("38 B", 600, 600) + "]}";
        open();
        assertEquals("Updating travel time", shadowOf(fragment.mDialog).getMessage().toString());
        answer();

        assertFalse(fragment.mDialog.isShowing());
        assertEquals("Shaar Hagai", text(R.id.from_text));
        assertEquals("Beit Shemesh", text(R.id.to_text));
        // %3A is an encoded colon, so the start point is sent as x:35.01 and so on.
        assertTrue(queries.poll().startsWith("/il-RoutingManager/routingRequest?from=x%3A35.01"));
        assertEquals("8", text(R.id.travel_time));
        assertEquals(R.drawable.medium, circle());
    }

    @Test
    public void reverseSwapsStoresQueriesOtherWayAndSendsEvent() throws Exception {
        open();
        answer();
        fragment.reverseDirectionButton.performClick();
        answer();

        assertEquals("Beit Shemesh", text(R.id.from_text));
        assertEquals("Shaar Hagai", text(R.id.to_text));
        // The second query, sent after reversing, starts from the other end, whose x begins 34.98.
        assertTrue(queries.toArray()[1].toString().contains("from=x%3A34.98"));
        assertTrue(event("Reverse_Button_Click").contains("\"EventName\":\"Reverse Button is Clicked\""));
    }

    @Test
    public void pullingDownQueriesAgainStopsSpinnerAndSendsEvent() throws Exception {
        open();
        answer();
        // A touch pressed at y 10 and dragged to 600 pulls far enough to start a refresh.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_UP, 600}}) {
            fragment.swipeLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
        }
        // Only a real draw ends the spinner's animation, which calls the listener: end it here.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(fragment.swipeLayout.getChildAt(1));
        answer();

        // One query on opening and one from the pull.
        assertEquals(2, queries.size());
        assertFalse(fragment.swipeLayout.isRefreshing());
        assertTrue(event("Refresh Event").contains("\"EventName\":\"Pull Refresh Event\""));
    }

    @Test
    public void nextLaunchRestoresStoredDirection() throws Exception {
        open();
        answer();
        fragment.reverseDirectionButton.performClick();
        answer();
        // A second launch in the same test sees the direction the first one stored.
        open();
        answer();

        assertEquals("Beit Shemesh", text(R.id.from_text));
        assertEquals("Shaar Hagai", text(R.id.to_text));
    }

    @Test
    public void networkErrorDismissesDialogShowsToastSendsAndLogsError() throws Exception {
        answer = "{\"error\":\"down\"}";
        open();
        answer();

        assertFalse(fragment.mDialog.isShowing());
        assertEquals("A network error has occurred. Please check your Internet connection",
                ShadowToast.getTextOfLatestToast());
        assertTrue(event("Error Event").contains("\"StatusCode\":\"500\""));
        assertTrue(ShadowLog.getLogsForTag("38 log").get(0).msg.startsWith("500 "));
        // After leaving the screen, the error is still logged.
        open();
        controller.pause().stop().destroy();
        // The screen is gone, so the second log line, not the dialog, signals that the answer was
        // handled.
        answer(() -> ShadowLog.getLogsForTag("38 log").size() > 1);
    }

    @Test
    public void rotationReachesFragmentAndDismissesDialog() throws Exception {
        open();
        assertTrue(fragment.mDialog.isShowing());
        RuntimeEnvironment.setQualifiers("+land");
        // The activity declares that it handles this change, so Robolectric keeps it and the same
        // fragment receives onConfigurationChanged.
        controller.configurationChange();

        assertFalse(fragment.mDialog.isShowing());
        // The query still blocked from opening is answered afterwards and fills in the minutes.
        answer(() -> !text(R.id.travel_time).isEmpty());
    }

    @Test
    public void singleRouteColourBandEdgesAndAnswerWithout38Alternative() throws Exception {
        open();
        answer();
        // Each total s is sent as (s - 100) + 100 seconds; minutes are s / 60 rounded down, so 479
        // shows 7 and light, 480 shows 8, 899 shows 14, and 900 shows 15 and heavy.
        int[][] secondsAndCircle = {{479, R.drawable.light}, {480, R.drawable.medium},
                {899, R.drawable.medium}, {900, R.drawable.heavy}};
        for (int[] expected : secondsAndCircle) {
            answer = route("Route 1", expected[0] - 100, 100);
            fragment.onRefresh();
            answer();
            assertEquals(String.valueOf(expected[0] / 60), text(R.id.travel_time));
            assertEquals(expected[1], circle());
        }
        // No alternative named 38: the minutes and circle stay as they were.
        answer = "{\"alternatives\":[" + route("1", 60, 0) + "," + route("3", 120, 0) + "]}";
        fragment.onRefresh();
        answer();
        // 15 and heavy remain from the 900-second round.
        assertEquals("15", text(R.id.travel_time));
        assertEquals(R.drawable.heavy, circle());
        // A segment without crossTime adds no time; an answer after leaving the screen is dropped.
        answer = route("38", 600, 0).replace(",\"crossTime\":0", "");
        fragment.onRefresh();
        answer();
        assertEquals("10", text(R.id.travel_time));
        open();
        controller.pause().stop().destroy();
        // Idles two seconds while the destroyed screen's query is answered; the test fails only if
        // handling that late answer throws.
        long end = System.currentTimeMillis() + 2000;
        answer(() -> System.currentTimeMillis() > end);
    }
}
