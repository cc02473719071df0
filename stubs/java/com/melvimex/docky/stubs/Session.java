/*
 * The start's session: runs the app under Robolectric, its host here, with the adapter stand-in,
 * doing one user or system action a line from the actions file (system property docky.actions),
 * and printing after each what the screen shows and what the adapter received and answered. A
 * picture of the screen goes to target/screens/ after each action. Started by Start.
 */
package com.melvimex.docky.stubs;

import static org.junit.Assert.assertNotNull;

import com.melvimex.docky.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads the actions file line by line and passes each split line to act, which drives Host and the
 * adapter; report then prints what changed. A failed action is printed and the run goes on, but an
 * exit of the app ends the run.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    private Host host;
    private Adapter adapter = new Adapter(1896);
    private boolean listed = true;
    private int step;
    private String services = "none";

    @Test
    public void run() throws Exception {
        String file = System.getProperty("docky.actions");
        assertNotNull("name an actions file", file);
        host = new Host();
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line.split("\\s+"));
            } catch (Exception | AssertionError e) {
                System.out.println("  action failed: " + e);
            }
            report();
            if (host.exited()) {
                System.out.println("The app ended its process (App.exitApp); the run ends here.");
                return;
            }
        }
        host.quit();
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "phone":
                host.phone(a[1], a[2], a.length > 3 ? a[3] : a[1]);
                System.out.println("  phone: " + Host.build());
                break;
            case "adapter":
                for (int i = 1; i < a.length; i++) {
                    String[] kv = a[i].split("=", 2);
                    switch (kv[0]) {
                        case "fw": adapter.firmwareVersion = kv[1].replace('_', ' '); break;
                        case "bl1": adapter.bl1Version = kv[1].replace('_', ' '); break;
                        case "layout": adapter.layoutVersion = Integer.parseInt(kv[1]); break;
                        case "usb": adapter.usb3 = kv[1].equals("3"); break;
                        case "listed": listed = Boolean.parseBoolean(kv[1]); break;
                        default: throw new IllegalArgumentException(a[i]);
                    }
                }
                System.out.println("  adapter: firmware " + adapter.firmwareVersion + ", BL1 " + adapter.bl1Version
                        + ", layout " + adapter.layoutVersion + ", " + (adapter.usb3 ? "USB3.0" : "USB2.0"));
                break;
            case "launch":
                boolean intent = a.length > 1 && a[1].equals("intent");
                boolean permission = a.length > 1 && (a[1].equals("intent") || a[1].equals("permitted"));
                if ((listed || intent) && !(a.length > 1 && a[1].equals("none"))) {
                    host.plugAdapter(adapter, permission);
                }
                host.launch(intent);
                break;
            case "permit":
                host.permit(true);
                break;
            case "deny":
                host.permit(false);
                break;
            case "accept":
                host.privacy(true);
                break;
            case "exit":
                host.privacy(false);
                break;
            case "plug":
                adapter.plug(Integer.parseInt(a[1]));
                host.settle(5000);
                break;
            case "tap":
                int id = a[1].equals("start") ? R.id.start : a[1].equals("stop") ? R.id.stop
                        : a[1].equals("status") ? R.id.devices_status : a[1].equals("multi") ? R.id.show_multi
                        : a[1].equals("details") ? R.id.details : 0;
                int times = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                for (int i = 0; i < times; i++) {
                    // The taps come back to back with no looper run between them, and settle runs
                    // only after the last. A user's taps are different: the phone's main thread
                    // handles each one, with the work it posts, before the next.
                    host.activity.findViewById(id).performClick();
                }
                host.settle(3000);
                break;
            case "monitor":
            case "multi":
                host.setSwitch(a[0].equals("monitor") ? R.id.monitor_switch : R.id.multi_switch, a[1].equals("on"));
                break;
            case "grant":
            case "cancel":
                host.capture(a[0].equals("grant"));
                break;
            case "acks":
                adapter.holdAcks(a[1].equals("hold"));
                host.settle(1000);
                break;
            case "frames":
                host.waitFrames(Integer.parseInt(a[1]));
                break;
            case "menu":
                host.menu(a[1].equals("about") ? R.id.about : R.id.privacy);
                break;
            case "link":
                host.link(a[1].equals("terms") ? 0 : 1);
                break;
            case "press":
                host.press(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
                break;
            case "back":
                host.back();
                break;
            case "log":
                host.settle(1500);
                System.out.println("  error logs: " + Arrays.toString(host.errorLogs()));
                for (File log : host.errorLogs()) {
                    List<String> lines = Files.readAllLines(log.toPath());
                    System.out.println("  " + log + ": " + lines.size() + " lines; the last "
                            + Math.min(3, lines.size()) + ":");
                    for (String line : lines.subList(Math.max(0, lines.size() - 3), lines.size())) {
                        System.out.println("    " + line);
                    }
                }
                break;
            case "attach":
                host.adapter = adapter;
                host.attach();
                break;
            case "detach":
                host.detach();
                break;
            case "wait":
                long until = System.currentTimeMillis() + Long.parseLong(a[1]);
                while (System.currentTimeMillis() < until && !host.exited()) {
                    host.settle(until - System.currentTimeMillis());
                }
                break;
            case "quit":
                host.quit();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    private void report() {
        if (host.activity != null) {
            System.out.print(host.screen());
        }
        for (String line : host.opened()) {
            System.out.println("  " + line);
        }
        for (String toast : host.newToasts()) {
            System.out.println("  toast: " + toast);
        }
        List<String> heard = adapter.takeLog();
        for (String line : heard) {
            System.out.println("  adapter " + line);
        }
        List<String> frames = adapter.takeFrames();
        if (!frames.isEmpty()) {
            System.out.println("  adapter received " + frames.size() + " frame commands; first: " + frames.get(0)
                    + "; last: " + frames.get(frames.size() - 1));
            synchronized (adapter.picture) {
                for (int slot : adapter.picture.keySet()) {
                    System.out.println(String.format("  adapter slot 0x%02X shows %s", slot, adapter.pictureOf(slot)));
                }
            }
        }
        String running = host.runningServices();
        if (!running.equals(services)) {
            services = running;
            System.out.println("  services running: " + running);
        }
        if (host.activity != null) {
            File png = new File(String.format("target/screens/%02d.png", ++step));
            host.screenshot(png);
            System.out.println("  screen picture: " + png);
        }
    }
}
