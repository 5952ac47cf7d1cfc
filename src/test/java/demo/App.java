/*
 * Target program whose fields, locals and output the tests inspect: it prints its arguments and
 * pid, starts a sleeping daemon thread, fills a list, map and array, sums a loop, calls compute
 * and greet, then throws and catches an exception before the ending the first argument picks.
 */
package demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program the adapter's tests debug. Markers such as "@loop" name the lines the tests stop
 * at. The first argument picks an ending: "spin" keeps main busy for a while, "crash" ends it
 * with an uncaught exception.
 */
public class App {
    /**
     * Stays 0 until main passes the print line; the tests read it in the Static scope.
     */
    static int counter = 0;

    String name;
    int base;

    App(String name, int base) {
        this.name = name;
        this.base = base;
    }

    int compute(int x) {
        System.out.println("compute " + x);
        // When stopped here, doubled is not yet assigned, so x and this are the only visible
        // locals.
        int doubled = x * 2; // @compute
        return doubled + base;
    }

    String greet(String who) {
        return "Hello " + who; // @greet
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        System.out.println("args " + String.join("|", args));
        // Written to standard error; tests find the process id in the output.
        System.err.println("pid " + ProcessHandle.current().pid());
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                System.out.println("worker interrupted");
            }
        }, "worker");
        // Being a daemon, its 60-second sleep does not keep the JVM alive after main returns; it
        // also gives the tests a second named thread.
        worker.setDaemon(true);
        worker.start();
        App app = new App("demo", 10);
        List<String> items = new ArrayList<>(List.of("a", "b", "c"));
        Map<String, Integer> scores = new HashMap<>();
        scores.put("x", 1);
        int[] numbers = {1, 2, 3, 4, 5};
        String word = "hello";
        int total = 0;
        // Sums 1 to 10, so total ends at 55 and numbers[0], [1] and [2] each end at 10.
        for (int i = 1; i <= 10; i++) {
            total += i; // @loop
            numbers[0] = i; // @loop2
            numbers[1] = i; // @loop3
            numbers[2] = i; // @loop4
        }
        int r = app.compute(1); // @main
        System.out.println("total " + total + " name " + app.name + " item " + items.get(1) + " r " + r); // @print
        counter = 1;
        System.out.println(app.greet("you"));
        try {
            // Thrown and caught at once, so every run raises a caught exception.
            throw new IllegalArgumentException("caught one");
        } catch (IllegalArgumentException e) {
            System.out.println("caught " + e.getMessage() + " " + word + " " + scores.size());
        }
        if (mode.equals("spin")) {
            // Busy-waits about 20 seconds, so a test can terminate a target that is still running.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                counter++; // @spin
            }
        }
        if (mode.equals("crash")) {
            throw new IllegalStateException("bad state");
        }
        System.out.println("end");
    }
}
