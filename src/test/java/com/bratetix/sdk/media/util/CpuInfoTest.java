/*
 * Tests CpuInfo against the machine running the tests and against hand-worked CPU lists. The CPU
 * lists go through the private cpulist_parse, which is reached by reflection.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {

    @Test
    public void reportsThisMachinesCpus() {
        // Maps the JVM's os.arch to the family word CpuInfo is expected to put first in its name.
        // For example, "aarch64" gives "ARM64", "armv7l" gives "ARM" and "i386" falls through to
        // "X86".
        String arch = System.getProperty("os.arch");
        String family = arch.equals("amd64") || arch.equals("x86_64") ? "X86_64"
                : arch.equals("aarch64") ? "ARM64" : arch.startsWith("arm") ? "ARM" : "X86";
        // Counts the entries named cpu plus digits only, such as cpu0 and cpu11, so entries like
        // cpufreq are left out.
        String[] cpus = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]+"));

        CpuInfo info = CpuInfo.getInstance();
        // Drops everything from the first space onward, so only the family word of the name is
        // compared.
        assertEquals(family, info.getCpuName().replaceAll(" .*", ""));
        assertEquals(cpus.length, info.getCpuCount());
    }

    @Test
    public void cpuListTakesRangesSinglesAndTwoDigitCpus() throws Exception {
        Method parse = CpuInfo.class.getDeclaredMethod("cpulist_parse", String.class);
        parse.setAccessible(true);
        CpuInfo info = CpuInfo.getInstance();
        // The result is a bit mask with bit n set for CPU n. "0-3,5" sets bits 0 to 3 (0xF) and
        // bit 5 (0x20), giving 0x2F, and "0-11" sets twelve bits, giving 0xFFF.
        assertEquals(0x2, parse.invoke(info, "1"));
        assertEquals(0x5, parse.invoke(info, "0,2"));
        assertEquals(0x2F, parse.invoke(info, "0-3,5"));
        assertEquals(0xFFF, parse.invoke(info, "0-11"));
    }
}
