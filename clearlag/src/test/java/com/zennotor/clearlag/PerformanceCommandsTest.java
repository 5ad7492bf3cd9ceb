/*
 * Checks the output of /cl cpu, /cl ram and /cl specs. One test slows every tick with
 * server.setLag, matches each output line against its expected format, and compares the TPS line
 * with the server's own getTPS value read in the same tick. The other test writes a known series
 * into the plug-in's cpuHistory list by reflection and checks each window's average.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl cpu, ram and specs report the sampled averages, the measured TPS and the uptime. */
class PerformanceCommandsTest extends StandInTest {

    @Test
    void cpuRamSpecsReportSamplesAndMeasuredTps() throws Exception {
        start();
        StandInPlayer alex = player("Alex", true);
        // Slow ticks, so that the TPS really drops.
        server.setLag(100);
        waitTicks(20);

        List<String> cpu = console("cl cpu");
        assertEquals("--- CPU usage ---", cpu.get(0));
        assertEquals(6, cpu.size(), cpu.toString());
        // The five window lines may show negative or fractional percentages, so the pattern allows
        // an optional minus sign and dots.
        cpu.subList(1, 6).forEach(line -> assertTrue(line.matches("\\d+ min: -?[\\d.]+%"), line));
        List<String> ram = console("cl ram");
        assertTrue(ram.get(1).matches("Allocated: \\d+ MB"), ram.toString());
        ram.subList(2, 7).forEach(line -> assertTrue(line.matches("\\d+ min: \\d+ MB"), line));

        // TPS as the server measures it, asked in the same tick.
        List<Object> specs = sync(() -> List.of(server.getTPS()[0], console("cl specs")));
        assertTrue((double) specs.get(0) < 19.0, specs.toString());
        List<?> lines = (List<?>) specs.get(1);
        // "#.##" keeps at most two decimals; for example 14.567 prints as 14.57.
        assertEquals("TPS: " + new DecimalFormat("#.##").format(specs.get(0)), lines.get(1));
        assertTrue(lines.get(4).toString().matches("Uptime: \\d+m \\d+s"), lines.toString());
        console("as Alex cl specs");
        assertEquals(5, alex.messages().size(), alex.messages().toString());
        assertEquals(lines.get(0), alex.messages().get(0));
    }

    @Test
    void eachWindowAveragesItsLatestSamples() throws Exception {
        start();
        @SuppressWarnings("unchecked")
        List<Double> cpuHistory = (List<Double>) field("cpuHistory");
        // 3540 samples of 0 % and then 60 of 50 %, as one sample a second for an hour.
        List<String> cpu = sync(() -> {
            // The list is emptied, refilled and read within one server task, so nothing else on
            // the server thread appends samples in between.
            cpuHistory.clear();
            cpuHistory.addAll(Collections.nCopies(3540, 0.0));
            cpuHistory.addAll(Collections.nCopies(60, 50.0));
            return console("cl cpu");
        });
        assertEquals(List.of("--- CPU usage ---", "1 min: 50%", "5 min: 10%", "10 min: 5%", "30 min: 1.67%",
                "60 min: 0.83%"), cpu);
    }

    /**
     * Reads the named field from the loaded ClearLag instance; getDeclaredField finds it whatever
     * its access, and setAccessible allows reading it if it is not public.
     */
    private Object field(String name) throws Exception {
        Field field = ClearLag.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(server.getPluginManager().getPlugin("ClearLag"));
    }
}
