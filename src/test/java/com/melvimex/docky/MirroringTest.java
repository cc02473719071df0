/*
 * Checks mirroring against the stub Adapter and Capture. mirror() starts a session, sets the
 * multi-thread switch, grants capture, plugs monitors and waits for three frames. The tests then
 * read the adapter's decoded pictures, its frame log lines and ScreenRecorder's static counters.
 * Capture's displays and released counters are static, so the display test compares differences
 * rather than absolute counts.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Capture;
import com.melvimex.docky.stubs.Host;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The screen mirrored to the adapter, and the keep-alive music while it runs. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    private final Host host = new Host();
    private final Adapter adapter = new Adapter(1896);

    @After
    public void quit() {
        host.quit();
    }

    private void mirror(int monitors, boolean multiThread) {
        host.startSession(adapter);
        host.setSwitch(R.id.multi_switch, multiThread);
        host.capture(true);
        adapter.plug(monitors);
        waitFrames(3);
    }

    private void waitFrames(int more) {
        // host.waitFrames returns false when the frames do not arrive, and the message names that
        // failure.
        assertTrue("frames reach the adapter", host.waitFrames(more));
    }

    /** The test picture: the upper half red, the lower half blue (JPEG may shift a colour a little). */
    private void assertShowsThePicture(int slot, String size) {
        // pictureOf gives "WxH, upper #RRGGBB, lower #RRGGBB". The pattern allows DB to DD for the
        // strong channel and 27 to 29 for the weak ones. For example, #DC2828 is the painted red
        // of 220, 40, 40.
        String picture = adapter.pictureOf(slot);
        assertTrue(picture, picture.matches(size + ", upper #D[BCD]2[789]2[789], lower #2[789]2[789]D[BCD]"));
    }

    @Test
    public void wholeFramesShowThePictureAndMusicKeepsTheAppAlive() {
        // This counts displays still held from earlier tests in the same JVM, so that only this
        // test's display has to be released.
        int unreleased = Capture.displays.get() - Capture.released.get();
        mirror(4, false);
        assertShowsThePicture(0xA0, "1920x1080");
        assertTrue(host.services.containsKey(MusicService.class));
        // Taking the activity through pause, stop and destroy must stop both the recorder and the
        // music service.
        host.controller.pause().stop().destroy();
        host.settle(1000);
        assertTrue("the app stopped the recorder and the music", host.services.isEmpty());
        assertEquals("display released", unreleased, Capture.displays.get() - Capture.released.get());
    }

    @Test
    public void recorderDestroyedWithoutAStopEndsItsThreads() {
        // Threads alive before mirroring are ignored. Any new thread whose stack mentions
        // ScreenRecorder after the destroy means the recorder threads outlived it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        mirror(4, true);
        // Destroying the service straight from the services map skips any stop call.
        host.services.remove(ScreenRecorder.class).destroy();
        host.settle(1000);
        assertTrue(Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !before.contains(e.getKey()))
                .noneMatch(e -> Arrays.toString(e.getValue()).contains("ScreenRecorder")));
    }

    @Test
    public void halvesGoWithTheirRectanglesToBothMonitors() {
        mirror(5, true);
        host.settle(500);
        List<String> frames = adapter.takeFrames();
        // captured at the screen's 1920x1080, split at row 544 (half the height, rounded up to 16 rows)
        assertTrue(frames.stream().anyMatch(f -> f.matches("frame \\d+ slot 0xB0 upper half \\(0,0 1920x544\\).*")));
        assertTrue(frames.stream().anyMatch(f -> f.matches("frame \\d+ slot 0xA0 lower half \\(0,544 1920x536\\).*")));
        assertShowsThePicture(0xA0, "1920x1080");
        assertShowsThePicture(0xB0, "1920x1080");
        // HDMI alone now, kept in the second slot it had
        adapter.plug(4);
        host.settle(3000);
        // Frames queued before the change are discarded, so the check covers only frames sent
        // after it.
        adapter.takeFrames();
        waitFrames(2);
        assertTrue(adapter.takeFrames().stream().allMatch(f -> f.contains("slot 0xB0")));
    }

    @Test
    public void framesWaitForTheAdapterThenFlowAgain() {
        mirror(4, false);
        // While acknowledgements are held, the frame count is taken after 1500 ms, and at most one
        // more frame may reach the adapter in the next second. droppedFrames is static, so the
        // check compares it against a snapshot.
        adapter.holdAcks(true);
        host.settle(1500);
        int held = adapter.frameCount();
        int dropped = ScreenRecorder.droppedFrames;
        host.settle(1000);
        assertTrue("no more than the allowed frames go unacknowledged", adapter.frameCount() - held <= 1);
        assertTrue("new frames are dropped meanwhile", ScreenRecorder.droppedFrames > dropped);
        adapter.holdAcks(false);
        waitFrames(3);
    }

    @Test
    public void anotherMonitorModeResizesTheCapture() {
        mirror(4, false);
        // Status 0 followed by status 1 changes the monitor, and the stub's mode for it is
        // 1680x1050. The capture width must follow that mode.
        adapter.plug(0);
        host.settle(2000);
        adapter.plug(1);
        host.settle(3000);
        adapter.takeFrames();
        waitFrames(2);
        assertEquals(1680, ScreenRecorder.screenWidth);
        assertShowsThePicture(0xA0, "1680x1050");
    }

    @Test
    public void huaweiSendsEncodedFramesWithTheConfigInFront() {
        // On this brand frames go as an encoded stream. The first bulk frame must start with the
        // 16 pinned config bytes, followed by the next five pinned bytes.
        host.phone("HUAWEI", "ELS-AN00", "HUAWEI");
        mirror(4, false);
        byte[] first = adapter.firstBulkFrame;
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        assertArrayEquals(config, Arrays.copyOf(first, 16));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOfRange(first, 16, 21));
        assertTrue(adapter.videoControl.startsWith("on 30 fps 1920x1080"));
        // interframes are allowed by default: one key frame a second
        assertTrue(ShadowLog.getLogsForTag("ScreenRecorder").stream()
                .anyMatch(log -> log.msg.startsWith("created video format") && log.msg.contains("i-frame-interval=1")));
    }
}
